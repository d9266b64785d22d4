package com.jalvetor.bizkaianetwork.Networking;

import com.jalvetor.bizkaianetwork.Model.Project;

import retrofit2.Response;

/**
 * Java, so that callers may override with Response<Project.RootArray>? or Response<Project.RootArray?>? alike.
 */
public interface ProjectsInterface {
    void onFetched(Response<Project.RootArray> response, Throwable error);
}
