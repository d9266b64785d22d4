/*
 * Callback that receives a nullable grouped-need list response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.GroupedNeed

import retrofit2.Response

interface GroupedNeedsInterface {
    fun onFetched(response: Response<GroupedNeed.RootArray>?, error: Throwable?)
}
