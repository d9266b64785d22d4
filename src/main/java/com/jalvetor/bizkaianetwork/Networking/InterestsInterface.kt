/*
 * fetchInterests and editUserInterests report here: an Interest.RootArray reply or the failure.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Interest

import retrofit2.Response

interface InterestsInterface {
    fun onFetched(response: Response<Interest.RootArray>?, error: Throwable?)
}
