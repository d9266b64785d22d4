/*
 * Holds a titled, described group of tasks; every field may be null.
 */
package com.jalvetor.bizkaianetwork.Model

data class TaskGroup(
    var id: String?,
    var title: String?,
    var description: String?,
    var tasks: ArrayList<Task>?
)
