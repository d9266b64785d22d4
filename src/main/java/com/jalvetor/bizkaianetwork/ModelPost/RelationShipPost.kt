/*
 * Pairs a target id with a relationship type id, both nullable strings.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class RelationShipPost(
    var id: String?,
    var relationship_type_id: String?,
) {
    /**
     * The no-argument constructor leaves both ids null until they are assigned.
     */
    constructor() : this(null, null)
}
