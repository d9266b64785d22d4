/*
 * Models an action with an editable flag; nested wrappers hold one action or a list under data.
 */
package com.jalvetor.bizkaianetwork.Model

data class Action (
    var id: String,
    var title: String,
    var is_editable: Boolean
) {

    class RootArray(
            var data: ArrayList<Action>
    )

    class RootObject(
            var data: Action
    )

}
