/*
 * Holds two non-null notification flags; RootObject wraps one instance under data.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class PreferencePost(
    var networking_notifications: Boolean,
    var project_notifications: Boolean) {
    class RootObject(
        var data: PreferencePost?
    )
}
