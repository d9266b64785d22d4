/*
 * Pairs a Usuario with a Relationship; either part may be null.
 */
package com.jalvetor.bizkaianetwork.Model

data class RelatedUser (var user_data: Usuario?,
                        var  relationship_data: Relationship?
                        )
