/*
 * Holds the fields of a new project; related users and related resources both use RelationShipPost
 * entries, and needs holds Need items.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import com.jalvetor.bizkaianetwork.Model.Need

import java.util.ArrayList

data class ProjectPost(
    var type_id: String?,
    var is_private: Boolean?,
    var name: String?,
    var description: String?,
    var video_url: String?,
    var plan_id: String?,
    var conversation_id: String?,
    var related_users: ArrayList<RelationShipPost>?,
    var needs: ArrayList<Need>?,
    var related_resources: ArrayList<RelationShipPost>?,
    var image: String?
) {
    /**
     * Builds an empty instance with all eleven fields null, ready for properties to be set one by
     * one.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null)
}
