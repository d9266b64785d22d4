/*
 * Wraps a single nullable text string in a data class.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class TextoPlanPost(
        var text: String?
)
