/*
 * Carries nullable name, email and password strings; equality and copy cover all three.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class EditUserPost(
    var name: String?,
    var email: String?,
    var password: String?
)
