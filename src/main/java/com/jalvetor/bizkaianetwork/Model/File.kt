/*
 * Data class describing a file by id, name, type, url and an is_image flag.
 */
package com.jalvetor.bizkaianetwork.Model

data class File(
        var id: String?,
        var name: String?,
        var type: String?,
        var is_image: Boolean?,
        var url: String?)
