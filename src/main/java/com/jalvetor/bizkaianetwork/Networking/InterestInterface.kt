/*
 * setInterestSubscription's callback: either the Interest.RootObject reply or the failure.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Interest

import retrofit2.Response

interface InterestInterface {
    fun onFetched(response: Response<Interest.RootObject>?, error: Throwable?)
}
