/*
 * Wraps a nullable list of TaskGroup objects in a single-field data class.
 */
package com.jalvetor.bizkaianetwork.ModelPost

import com.jalvetor.bizkaianetwork.Model.TaskGroup

import java.util.ArrayList

data class OrdenarGrupoTareasPost(
    var task_groups: ArrayList<TaskGroup>?
)
