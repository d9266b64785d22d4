/*
 * Callback that receives a nullable activity-item section list response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.ActivityItemSection

import retrofit2.Response

interface ActivityItemsInterface {
    fun onFetched(response: Response<ActivityItemSection.RootArray>?, error: Throwable?)
}
