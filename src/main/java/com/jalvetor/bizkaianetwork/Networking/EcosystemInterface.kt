/*
 * Callback that receives a nullable single-ecosystem response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Ecosystem

import retrofit2.Response

interface EcosystemInterface {
    fun onFetched(response: Response<Ecosystem.RootObject>?, error: Throwable?)
}
