/*
 * Groups Need entries, held in categories, under a section title; RootObject and RootArray wrap
 * one group or a list.
 */
package com.jalvetor.bizkaianetwork.Model

class GroupedNeed(
        var section_title: String?,
        var categories: ArrayList<Need>?) {

    class RootObject(data: GroupedNeed) {
        var data: GroupedNeed = data
    }

    class RootArray(data: ArrayList<GroupedNeed> ) {
        var data: ArrayList<GroupedNeed> = data
    }


}
