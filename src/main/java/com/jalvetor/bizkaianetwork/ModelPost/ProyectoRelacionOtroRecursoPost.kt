/*
 * Wraps an optional list of relationship entries in a single related_resources field.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import java.util.ArrayList

data class ProyectoRelacionOtroRecursoPost (
    var related_resources: ArrayList<RelationShipPost>?
)
