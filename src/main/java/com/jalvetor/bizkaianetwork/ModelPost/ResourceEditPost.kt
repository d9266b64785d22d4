/*
 * Carries editable resource fields, all nullable; offers and needs both reuse the Need model,
 * while begin and end times stay plain strings.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import com.jalvetor.bizkaianetwork.Model.Need

import java.util.ArrayList

data class ResourceEditPost(
    var type_id: String?,
    var name: String?,
    var description: String?,
    var url: String?,
    var location_id: String?,
    var offers: ArrayList<Need>?,
    var needs: ArrayList<Need>?,
    var begins_at: String?,
    var ends_at: String?
)
