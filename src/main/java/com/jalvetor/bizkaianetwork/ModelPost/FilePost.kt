/*
 * Holds a single nullable file string, the same shape as ArchivoPlanPost.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class FilePost(
    var file: String?
)
