/*
 * Callback that receives a nullable feed-section list response and a nullable error.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.FeedSection

import retrofit2.Response

interface FeedSectionsInterface {
    fun onFetched(response: Response<FeedSection.RootArray>?, error: Throwable?)
}
