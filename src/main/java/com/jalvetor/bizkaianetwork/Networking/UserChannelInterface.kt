/*
 * fetchUserChannels hands onFetched a UserChannel.RootArray reply, or the failure instead.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.UserChannel

import retrofit2.Response

interface UserChannelInterface {
    fun onFetched(response: Response<UserChannel.RootArray>?, error: Throwable?)
}
