/*
 * Location record with nullable id and name, wrapped singly or as a list.
 */
package com.jalvetor.bizkaianetwork.Model

data class Location(
    var id: String?,
    var name: String?) {

    class RootObject (
        var data:Location)
    class RootArray  (
        var data:ArrayList<Location> )
}
