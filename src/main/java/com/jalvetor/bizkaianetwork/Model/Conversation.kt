/*
 * Models one conversation with its flags, members, shared resources, links and files, last message
 * and related project; two nested wrappers hold one conversation or a list of them under a data
 * field.
 */
package com.jalvetor.bizkaianetwork.Model

/**
 * Only id is non-null; every other field may be null, so readers must check each one.
 */
data class Conversation (
    var id: String,
    var is_favorite: Boolean?,
    var is_user_member: Boolean?,
    var is_user_admin: Boolean?,
    var is_private: Boolean?,
    var is_muted: Boolean?,
    var is_group_conversation: Boolean?,
    var title: String?,
    var description: String?,
    var image_url: String?,
    var image_thumb_url: String?,
    var unread_messages_count: Int?,
    var last_message: String?,
    var last_message_created_at: Long?,
    var last_message_created_at_human: String?,
    var users: ArrayList<ConversationUser>?,
    var resources: ArrayList<Recurso>?,
    var shared_links: ArrayList<Link>?,
    var shared_files: ArrayList<File>?,
    var created_at: Long?,
    var related_project: Project?,
    var users_editable: Boolean? ,
    var activity_data: Activity?
    ) {
    class RootObject(var data: Conversation)
    class RootArray(var data: ArrayList<Conversation>)
}
