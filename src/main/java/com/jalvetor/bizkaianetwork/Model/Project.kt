/*
 * Holds one project's data as a data class whose properties are all nullable vars, so equality,
 * copy and toString come from those properties. The nested wrappers carry a single Project or a
 * list of them in one field named data.
 */
package com.jalvetor.bizkaianetwork.Model

/**
 * The three is_user_* flags are Boolean?, so null stays separate from false and callers must
 * handle all three states.
 */
data class Project(var id: String?,
                    var name: String?,
                    var description: String?,
                   var type_data: ProjectType?,
                    var template_id: String?,
                    var plan: Plan?,
                    var video_url: String?,
                    var is_private: Boolean?,
                    var needs: ArrayList<Need>?,
                    var conversation_data: Conversation?,
                    var is_user_owner: Boolean?,
                    var is_user_editor: Boolean?,
                    var is_user_promoter: Boolean?,
                    var task_groups: ArrayList<TaskGroup>?,
                    var related_users: ArrayList<RelatedUser>?,
                    var related_resources: ArrayList<RelatedResource>?,
                    var created_at: Long?,
                    var image_url: String?,
                    var image_thumb_url: String?,
                    var files: ArrayList<File>?,
                    var activity_data: Activity?) {
    /**
     * Passes null for every parameter, giving an empty instance that can be filled later through
     * the var properties.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null)
    class RootObject(var data: Project)
    class RootArray(var data: ArrayList<Project>)
}
