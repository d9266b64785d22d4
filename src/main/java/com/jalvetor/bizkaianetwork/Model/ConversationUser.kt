/*
 * Pairs a non-null user with a membership type string.
 */
package com.jalvetor.bizkaianetwork.Model

data class ConversationUser(
    var user_data: Usuario,
    var membership_type: String
)
