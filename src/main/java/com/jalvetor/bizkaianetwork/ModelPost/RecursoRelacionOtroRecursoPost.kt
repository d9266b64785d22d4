/*
 * Has the same shape as ProyectoRelacionOtroRecursoPost: one nullable related_resources list.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import java.util.ArrayList

data class RecursoRelacionOtroRecursoPost (
    var related_resources: ArrayList<RelationShipPost>?
)
