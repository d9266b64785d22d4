/*
 * Callback that receives a nullable activity-section list response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.ActivitySection

import retrofit2.Response

interface ActivitiesInterface {
    fun onFetched(response: Response<ActivitySection.RootArray>?, error: Throwable?)
}
