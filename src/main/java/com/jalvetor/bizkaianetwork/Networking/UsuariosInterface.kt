/*
 * fetchUsuarios' callback; the nullable reply type matches its cast, and a failure comes instead.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Usuario

import retrofit2.Response

interface UsuariosInterface {
    fun onFetched(response: Response<Usuario.RootArray?>?, error: Throwable?)
}
