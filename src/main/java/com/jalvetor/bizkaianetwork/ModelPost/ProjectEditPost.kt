/*
 * Holds the editable project fields plus a list of Need items, all nullable.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import com.jalvetor.bizkaianetwork.Model.Need

import java.util.ArrayList

data class ProjectEditPost(
    var type_id: String?,
    var is_private: Boolean?,
    var name: String?,
    var description: String?,
    var video_url: String?,
    var plan_id: String?,
    var conversation_id: String?,
    var needs: ArrayList<Need>?
) {
    /**
     * Sets all eight fields to null, so a caller can build an empty instance and assign properties
     * afterwards.
     */
    constructor() : this(null, null, null, null, null, null, null, null)
}
