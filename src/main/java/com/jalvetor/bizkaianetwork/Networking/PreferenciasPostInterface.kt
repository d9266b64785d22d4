/*
 * setPreferencias answers here, with the reply read as PreferencePost.RootObject, or the failure.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.ModelPost.PreferencePost

import retrofit2.Response

interface PreferenciasPostInterface {
    fun onFetched(response: Response<PreferencePost.RootObject>?, error: Throwable?)
}
