/*
 * Holds one ecosystem's descriptive text, image and legal URLs, counts and feature flags, all
 * nullable, plus its resource types as EcosystemResource entries. RootArray and RootObject wrap a
 * list or one Ecosystem under a single data property.
 */
package com.jalvetor.bizkaianetwork.Model

class Ecosystem (
        var id: String?,
        var title: String?,
        var description: String?,
        var image_url: String?,
        var image_thumb_url: String?,
        var background_image_url: String?,
        var background_image_thumb_url: String?,
        var legal_url: String?,
        var entity_count: Int?,
        var projects_count: Int?,
        var groups_count: Int?,
        var user_enabled: Boolean?,
        var channels_enabled: Boolean?,
        var resource_types: ArrayList<EcosystemResource>?,
        var unread_messages: Int?) {


    /**
     * Unlike the Ecosystem fields, data here cannot be null.
     */
    class RootArray(data: ArrayList<Ecosystem>) {
        var data: ArrayList<Ecosystem> = data
    }

    class RootObject(data: Ecosystem) {
        var data: Ecosystem = data
    }
}
