/*
 * Callback that receives a nullable single-conversation response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Conversation

import retrofit2.Response

interface ConversacionInterface {
    fun onFetched(response: Response<Conversation.RootObject>?, error: Throwable?)
}
