/*
 * Carries a nullable title and description, both mutable and compared by equality.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class GrupoTareasPost(
    var title: String?,
    var description: String?
)
