/*
 * Holds a resource's details in one data class; every field is nullable and mutable.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import com.jalvetor.bizkaianetwork.Model.Need

/**
 * Offers and needs share the Need element type; the dates stay plain strings.
 */
data class ResourcePost(
     var type_id: String?,
     var name: String?,
     var description: String?,
     var url: String?,
     var location_id: String?,
     var image: String?,
     var offers: ArrayList<Need>?,
     var needs: ArrayList<Need>?,
     var begins_at: String?,
     var ends_at: String?,
     var related_projects: ArrayList<RelationShipPost>?,
     var related_resources: ArrayList<RelationShipPost>?)
