/*
 * fetchUserNotifications hands onFetched a NotificationFeed.RootArray reply or the call's failure.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.NotificationFeed

import retrofit2.Response

interface NotificationFeedsInterface {
    fun onFetched(response: Response<NotificationFeed.RootArray>?, error: Throwable?)
}
