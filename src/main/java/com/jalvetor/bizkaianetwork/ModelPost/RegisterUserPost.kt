/*
 * Carries registration input as four nullable strings, with the ecosystem identifier also kept as
 * text.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class RegisterUserPost(
    var name: String?,
    var email: String?,
    var password: String?,
    var ecosystem_id: String?
)
