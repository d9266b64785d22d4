/*
 * Callback that receives a nullable grouped-location list response and a nullable error value.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.GroupedLocation

import retrofit2.Response

interface GroupedLocationsInterface {
    fun onFetched(response: Response<GroupedLocation.RootArray>?, error: Throwable?)
}
