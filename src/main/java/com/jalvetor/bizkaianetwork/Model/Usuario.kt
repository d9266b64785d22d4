/*
 * Holds one user's profile, email, password, auth token, ecosystem and resource links, badge count
 * and status flags, with every field nullable. Two nested wrappers put one user or a list of users
 * under a data field.
 */
package com.jalvetor.bizkaianetwork.Model

data class Usuario (
        var id: String?,
        var name: String?,
        var email: String?,
        var password: String?,
        var avatar_image_url: String?,
        var avatar_image_thumb_url: String?,
        var auth_token: String?,
        var has_resource: Boolean?,
        var ecosystem_data: Ecosystem?,
        var profile_resource: Recurso?,
        var networking_badge_count: Int?,
        var is_ecosystem_validated: Boolean?,
        var has_multiple_ecosystems_available: Boolean?,
        var has_unread_messages_in_other_communities: Boolean?
        ){

    /** The name is what ArrayAdapter's filter matches (UserPickerLocal's search). */
    override fun toString() = name ?: ""

    /**
     * Unlike the user fields, data here is non-nullable and holds a list of users.
     */
    class RootArray(
            var data: ArrayList<Usuario>
    )

    /**
     * Wraps a single user, also non-nullable, under data.
     */
    class RootObject(
            var data: Usuario
    )
}
