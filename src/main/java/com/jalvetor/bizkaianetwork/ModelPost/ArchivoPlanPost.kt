/*
 * Holds a single nullable file string; being a data class, equality compares it.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class ArchivoPlanPost(
    var file: String?
)
