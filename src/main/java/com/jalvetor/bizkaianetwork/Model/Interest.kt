/*
 * Interest record whose fields are all nullable; the nested wrappers put one interest or a list
 * under data.
 */
package com.jalvetor.bizkaianetwork.Model

data class Interest(
    var id: String?,
    var title:String?,
    var image_url:String?,
    var image_thumb_url: String?,
    var view_all_items_url:String?,
    var activity_data:Activity?, var is_user_enabled:Boolean?) {

    class RootObject (var data:Interest)
    class RootArray  (var data:ArrayList<Interest> )
}
