package com.jalvetor.bizkaianetwork.Networking;

import com.jalvetor.bizkaianetwork.Model.Usuario;

import retrofit2.Response;

/**
 * Java, so that callers may override with Response<Usuario.RootObject>? or Response<Usuario.RootObject?>? alike.
 */
public interface UsuarioInterface {
    void onFetched(Response<Usuario.RootObject> response, Throwable error);
}
