/*
 * Message record whose fields are all nullable; reply_to_message_data can hold another Mensaje.
 */
package com.jalvetor.bizkaianetwork.Model

data class Mensaje (
    var id:String?,
    var is_system_message:Boolean?,
    var reply_to_message_data:Mensaje?,
    var user_data: Usuario?,
    var color:String?,
    var body:String?,
    var isPinned:Boolean?,
    var resource_data:Recurso?,
    var file_data: File?,
    var created_at : Long?,
    var is_read:Boolean?) {

    /**
     * Puts a list of messages under data; RootObject holds one.
     */
    class RootArray (var data:ArrayList<Mensaje> )
    class RootObject (var data:Mensaje)
}
