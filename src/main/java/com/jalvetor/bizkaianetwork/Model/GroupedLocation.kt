/*
 * Groups Location entries under a section title; RootObject and RootArray wrap one group or a list
 * under data.
 */
package com.jalvetor.bizkaianetwork.Model

class GroupedLocation(
        var section_title: String?,
        var locations: ArrayList<Location>?) {

    class RootObject(data: GroupedLocation) {
        var data: GroupedLocation = data
    }

    class RootArray(data: ArrayList<GroupedLocation> ) {
        var data: ArrayList<GroupedLocation> = data
    }


}
