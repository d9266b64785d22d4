package com.jalvetor.bizkaianetwork.Model

/**
 * Reply of lostPassword; callers read only the status code, never the body.
 */
data class APIResponse(var message: String?) {
    class RootObject(var data: APIResponse?)
}
