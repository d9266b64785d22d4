/*
 * Models a task whose fields are all nullable; only is_date_past has a default of null, so callers
 * may leave it out.
 */
package com.jalvetor.bizkaianetwork.Model

data class Task (var id: String?, var title : String?, var rich_title:String?, var type:String?, var is_checked:Boolean?,
                 var file_url: String?, var url: String?, var text: String?,
                 var target_value: Int?, var current_value: Int?,var priority: Int?,
                 var tasked_to: Usuario?, var date: String?, var is_date_past: Boolean? = null )
{

}
