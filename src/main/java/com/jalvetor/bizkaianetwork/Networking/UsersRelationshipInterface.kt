/*
 * Same reply type as RelationshipInterface, but filled by the fetchUsersRelationship call.
 */
package com.jalvetor.bizkaianetwork.Networking

import com.jalvetor.bizkaianetwork.Model.Relationship

import retrofit2.Response

interface UsersRelationshipInterface {
    fun onFetched(response: Response<Relationship.RootArray>?, error: Throwable?)
}
