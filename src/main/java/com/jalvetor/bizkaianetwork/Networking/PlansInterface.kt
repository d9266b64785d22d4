/*
 * fetchPlans delivers the Plan.RootArray reply, or the failure, to onFetched.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Plan

import retrofit2.Response

interface PlansInterface {
    fun onFetched(response: Response<Plan.RootArray>?, error: Throwable?)
}
