/*
 * Holds a nullable id and title, with RootArray wrapping a list under data.
 */
package com.jalvetor.bizkaianetwork.Model

import java.util.ArrayList

data class Relationship (var id: String?, var title : String? ) {
    class RootArray(var data: ArrayList<Relationship>)
}
