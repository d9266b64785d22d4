/*
 * Shared by fetchRecursos, fetchUserResources and interesRecursos: a Recurso.RootArray reply or
 * the failure.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Recurso

import retrofit2.Response

interface RecursosInterface {
    fun onFetched(response: Response<Recurso.RootArray>?, error: Throwable?)
}
