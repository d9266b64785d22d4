/*
 * fetchProjectTypes hands onFetched a ProjectType.RootArray reply, or the failure instead.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.ProjectType

import retrofit2.Response

interface ProyectTypesInterface {
    fun onFetched(response: Response<ProjectType.RootArray>?, error: Throwable?)
}
