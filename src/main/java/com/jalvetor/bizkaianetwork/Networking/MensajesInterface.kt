/*
 * fetchMensajes hands onFetched either the Mensaje.RootArray reply or the failure.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Mensaje

import retrofit2.Response

interface MensajesInterface {
    fun onFetched(response: Response<Mensaje.RootArray>?, error: Throwable?)
}
