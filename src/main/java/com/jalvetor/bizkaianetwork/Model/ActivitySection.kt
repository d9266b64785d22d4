/*
 * Groups activities under a title; the wrappers hold one section or a list in data.
 */
package com.jalvetor.bizkaianetwork.Model

data class ActivitySection(
        var title: String,
        var activities: ArrayList<Activity>
) {

    class RootArray(
            var data: ArrayList<ActivitySection>
    )

    class RootObject(
            var data: ActivitySection
    )

}
