/*
 * Carries only a nullable conversation id in a one-field data class.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class ProjectEditConversationPost(
    var conversation_id: String?
)
