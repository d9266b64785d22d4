/*
 * Models one notification entry whose fields are all nullable, optionally carrying conversation,
 * resource, project or interest data.
 */
package com.jalvetor.bizkaianetwork.Model

import java.util.ArrayList

data class NotificationFeed (
    var id: String?,
    var active: Boolean?,
    var text: String?,
    var updated_at: String?,
    var type: String?,
    var conversation_data: Conversation?,
    var resource_data: Recurso?,
    var project_data: Project?,
    var interest_data: Interest?){

    /**
     * Because it is inner, a RootArray can only be constructed from an existing NotificationFeed.
     */
    inner class RootArray (
            var data: ArrayList<NotificationFeed>
    )

}
