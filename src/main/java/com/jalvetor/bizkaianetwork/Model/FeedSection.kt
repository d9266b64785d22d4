/*
 * Groups Feed items under a section title and a more-target string; RootArray wraps a non-null
 * list of sections.
 */
package com.jalvetor.bizkaianetwork.Model

data class FeedSection(
        var section_title: String?,
        var section_more_target: String?,
        var items: ArrayList<Feed>?){

    class RootArray(data: ArrayList<FeedSection>) {
        var data: ArrayList<FeedSection> = data
    }
}
