/*
 * Holds the fields for creating a conversation, including its list of participant users, all of
 * them nullable.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import java.util.ArrayList

data class NuevoChatPost(
    var is_group_conversation: Boolean?,
    var is_private: Boolean?,
    var title: String?,
    var image: String?,
    var description : String?,
    var users: ArrayList<UsuarioConversacionPost>?
)
