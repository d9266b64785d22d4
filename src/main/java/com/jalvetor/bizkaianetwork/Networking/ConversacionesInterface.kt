/*
 * Callback that receives a nullable conversation-list response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Conversation

import retrofit2.Response

interface ConversacionesInterface {
    fun onFetched(response: Response<Conversation.RootArray>?, error: Throwable?)
}
