/*
 * Pairs a nested Recurso with its Relationship under an id; every field may be null.
 */
package com.jalvetor.bizkaianetwork.Model

data class RelatedResource(
    var id: String?
    , var resource_data : Recurso?
    , var relationship_data : Relationship?
)
