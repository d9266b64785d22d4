/*
 * Wraps an optional list of relationship entries in a single related_projects field.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import java.util.ArrayList

data class RecursoRelacionOtroProyectoPost (
    var related_projects: ArrayList<RelationShipPost>?
)
