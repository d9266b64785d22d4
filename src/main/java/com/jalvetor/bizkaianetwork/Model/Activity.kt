/*
 * Models an activity with a description, and wraps one activity or a list under data.
 */
package com.jalvetor.bizkaianetwork.Model

data class Activity(
        var id: String,
        var title: String,
        var description: String,

        var image_url: String?,
        var image_thumb_url: String?,

        var is_user_enabled: Boolean
) {

    class RootArray(
            var data: ArrayList<Activity>
    )

    class RootObject(
            var data: Activity
    )

}
