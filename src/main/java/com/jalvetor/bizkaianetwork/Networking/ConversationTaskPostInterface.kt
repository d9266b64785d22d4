/*
 * Callback that receives a nullable single-conversation response and a nullable error for a task.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Conversation

import retrofit2.Response

interface ConversationTaskPostInterface {
    fun onFetched(response: Response<Conversation.RootObject>?, error: Throwable?)
}
