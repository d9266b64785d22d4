/*
 * Wraps an optional list of relationship entries in a single related_users field.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import java.util.ArrayList

data class ProyectoRelacionOtroUsuarioPost (
    var related_users: ArrayList<RelationShipPost>?
)
