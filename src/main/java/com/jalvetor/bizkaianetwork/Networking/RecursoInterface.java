package com.jalvetor.bizkaianetwork.Networking;

import com.jalvetor.bizkaianetwork.Model.Recurso;

import retrofit2.Response;

/**
 * Java, so that callers may override with Response<Recurso.RootObject>? or Response<Recurso.RootObject?>? alike.
 */
public interface RecursoInterface {
    void onFetched(Response<Recurso.RootObject> response, Throwable error);
}
