/*
 * Holds two nullable notification toggles; RootObject wraps one Preference under data.
 */
package com.jalvetor.bizkaianetwork.Model

data class Preference (
    var networking_notifications: Boolean?,
    var project_notifications: Boolean?)
{


    class RootObject(
            var data: Preference
    )




}
