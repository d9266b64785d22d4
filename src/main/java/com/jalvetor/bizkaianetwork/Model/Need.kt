/*
 * Need record with nullable id and title, wrapped singly or as a list.
 */
package com.jalvetor.bizkaianetwork.Model

data class Need(
    var id: String?,
    var title: String? ) {

    class RootObject (
        var data:Need)
    class RootArray  (
        var data:ArrayList<Need> )
}
