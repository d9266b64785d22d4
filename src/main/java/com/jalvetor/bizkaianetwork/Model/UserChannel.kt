/*
 * Groups Interest channels under a title; RootArray wraps a list in data.
 */
package com.jalvetor.bizkaianetwork.Model

data class UserChannel (
    var title: String?,
    var channels: ArrayList<Interest>?
    ){

    class RootArray(
        var data: ArrayList<UserChannel>?
    )
}
