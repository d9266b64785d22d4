/*
 * Callback that receives a nullable single-conversation response and a nullable error for sending.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Conversation

import retrofit2.Response

interface ConversationPostInterface {
    fun onConversacionEnviada(response: Response<Conversation.RootObject>?, error: Throwable?)
}
