/*
 * fetchStories' callback; the nullable reply type matches the cast made in APIClient.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Story

import retrofit2.Response

interface StoriesInterface {
    fun onFetched(response: Response<Story.RootArray?>?, error: Throwable?)
}
