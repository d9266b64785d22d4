/*
 * Callback that receives a nullable ecosystem-list response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Ecosystem

import retrofit2.Response

interface EcosystemsInterface {
    fun onFetched(response: Response<Ecosystem.RootArray>?, error: Throwable?)
}
