/*
 * Groups feed entries under a section title; the wrappers carry one section or a list under data.
 */
package com.jalvetor.bizkaianetwork.Model

data class ActivityItemSection(
    var section_title: String,
    var items: ArrayList<ActivityItem>
) {

    class RootArray(
        var data: ArrayList<ActivityItemSection>
    )

    class RootObject(
        var data: ActivityItemSection
    )

}
