/*
 * Callback that receives a nullable generic API response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.APIResponse

import retrofit2.Response

interface ApiResponseInterface {
    fun onFetched(response: Response<APIResponse.RootObject>?, error: Throwable?)
}
