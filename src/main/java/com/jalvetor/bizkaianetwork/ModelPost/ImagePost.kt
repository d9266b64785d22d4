/*
 * Holds a single nullable image string; the no-argument constructor sets it null.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class ImagePost(
    var image: String?
) {
    constructor() : this(null)
}
