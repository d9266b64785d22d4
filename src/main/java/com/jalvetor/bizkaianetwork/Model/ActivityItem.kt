/*
 * Models one feed entry as an item_type string plus four nullable payload fields.
 */
package com.jalvetor.bizkaianetwork.Model

data class ActivityItem(
        var item_type: String,

        var conversation_data: Conversation?,
        var project_data: Project?,
        var resource_data: Recurso?,
        var interest_data: Interest?
) {
}
