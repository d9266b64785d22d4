/*
 * Models a story with a read flag, photo URLs, a web URL and its actions.
 */
package com.jalvetor.bizkaianetwork.Model

import java.util.ArrayList

data class Story (var id: String, var is_read: Boolean, var photo_small_url: String, var photo_large_url: String,
             var title: String, var web_url: String, var actions: ArrayList<StoryAction>) {
    /**
     * RootArray wraps a list of stories and RootObject a single story, both under data.
     */
    class RootArray(var data: ArrayList<Story>)
    class RootObject(var data: Story)

}
