/*
 * One feed entry with a type, reason and date, plus nullable slots for conversation, resource,
 * project, interest or activity data.
 */
package com.jalvetor.bizkaianetwork.Model

data class Feed(
        var type: String?,
        var conversation_data: Conversation?,
        var resource_data: Recurso?,
        var project_data: Project?,
        var interest_data: Interest?,
        var activity_data: Activity?,
        var reason_description: String?,
        var date: String?)
{
    /**
     * Unlike the FeedSection wrapper, data here may be null.
     */
    class RootArray(
            var data: ArrayList<Feed>?)
}
