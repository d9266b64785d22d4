/*
 * Holds a story action's id, title and web URL, none of them nullable.
 */
package com.jalvetor.bizkaianetwork.Model

data class StoryAction(var id: String, var title: String, var web_url:String )
