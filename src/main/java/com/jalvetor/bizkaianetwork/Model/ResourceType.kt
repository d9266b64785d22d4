/*
 * Holds a nullable id and title for one resource type.
 */
package com.jalvetor.bizkaianetwork.Model

data class ResourceType (var id: String?, var title : String? )
