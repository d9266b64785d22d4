/*
 * A user entry whose users list holds entries of this same type, so entries can nest.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class UsuarioConversacionPost(
    var id: String?,
    var is_admin: Boolean?,
    var users: ArrayList<UsuarioConversacionPost>?
)
