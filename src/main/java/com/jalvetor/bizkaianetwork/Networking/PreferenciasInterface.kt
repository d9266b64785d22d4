/*
 * fetchPreferencias hands onFetched the Preference.RootObject reply, or the failure instead.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Preference

import retrofit2.Response

interface PreferenciasInterface {
    fun onFetched(response: Response<Preference.RootObject>?, error: Throwable?)
}
