/*
 * loginAttempt reports through onLoginAttempt: a Usuario.RootObject reply or the failure.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Usuario

import retrofit2.Response

interface LoginInterface {
    fun onLoginAttempt(response: Response<Usuario.RootObject>?, error: Throwable?)
}
