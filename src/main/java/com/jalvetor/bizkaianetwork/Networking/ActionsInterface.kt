/*
 * Callback that receives a nullable action-list response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Action

import retrofit2.Response

interface ActionsInterface {
    fun onFetched(response: Response<Action.RootArray>?, error: Throwable?)
}
