/*
 * Gathers group and privacy flags, title, description, image and a list of UsuarioConversacionPost
 * entries; every field is nullable.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import java.util.ArrayList

data class ConversacionPost (
    var is_group_conversation: Boolean?,
    var is_private: Boolean?,
    var title: String?,
    var description: String?,
    var image: String?,
    var users: ArrayList<UsuarioConversacionPost>?
)
