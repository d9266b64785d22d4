package com.jalvetor.bizkaianetwork.ModelPost

/**
 * Login body: {"email", "password"}.
 */
data class UsuarioPost(
    var email: String?,
    var password: String?
)
