/*
 * Data class pairing a resource id with singular and plural labels, all nullable.
 */
package com.jalvetor.bizkaianetwork.Model

data class EcosystemResource(
        var id: String?,
        var singular_title: String?,
        var plural_name: String?)
