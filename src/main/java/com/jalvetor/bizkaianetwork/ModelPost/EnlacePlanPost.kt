/*
 * Holds a single nullable url string as its only, mutable property.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class EnlacePlanPost(
    var url: String?
)
