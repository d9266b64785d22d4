/*
 * enviarMensaje reports the sent message's Mensaje.RootObject reply, or the failure, here.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Mensaje

import retrofit2.Response

interface MensajesPostInterface {
    fun onMensajeEnviado(response: Response<Mensaje.RootObject>?, error: Throwable?)
}
