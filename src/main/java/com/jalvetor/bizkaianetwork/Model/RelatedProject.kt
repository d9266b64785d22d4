/*
 * Pairs a Project with its Relationship under an id; every field may be null.
 */
package com.jalvetor.bizkaianetwork.Model

data class RelatedProject (
    var id: String?
    , var project_data : Project?
    , var relationship_data : Relationship?
)
