package com.jalvetor.bizkaianetwork.Networking;

import com.jalvetor.bizkaianetwork.Model.Project;

import retrofit2.Response;

/**
 * Java, so that callers may override with Response<Project.RootObject>? or Response<Project.RootObject?>? alike.
 */
public interface ProjectInterface {
    void onFetched(Response<Project.RootObject> response, Throwable error);
}
