/*
 * Models a plan with an editability flag; two nested wrappers hold either one plan or a list under
 * data.
 */
package com.jalvetor.bizkaianetwork.Model

import java.util.ArrayList

data class Plan (
    var id:String?,
    var title:String?,
    var is_editable: Boolean?){

    class RootObject(
        var data: Plan
    )

    class RootArray(
            var data: ArrayList<Plan>
    )

}
