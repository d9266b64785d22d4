package com.jalvetor.bizkaianetwork.Activities

import android.util.Pair

import com.jalvetor.bizkaianetwork.Adapters.OrdenarTareasAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Task
import com.jalvetor.bizkaianetwork.Model.TaskGroup
import com.jalvetor.bizkaianetwork.R
import com.woxthebox.draglistview.DragListView

/**
 * Reorders the tasks of group "grupo" (its index in Globals.project's task_groups) by dragging.
 * The plan endpoint takes every group, so "hecho" sends all of them with this group's tasks in
 * the order of the drag list.
 */
class OrdenarTareas : OrdenarGrupoTareas() {

    var grupo: Int = 0
    var tareas: ArrayList<Pair<Long, Task>?> = ArrayList()

    override val titulo = R.string.l_ordenar_tareas_titulo

    override fun cargar(dragListView: DragListView) {
        grupo = intent.getIntExtra("grupo", 0)
        for ((i, tarea) in Globals.project!!.task_groups!![grupo].tasks!!.withIndex()) {
            tareas.add(Pair(i.toLong(), tarea))
        }
        dragListView.setAdapter(OrdenarTareasAdapter(tareas, R.layout.list_item_task_order, R.id.list_item_task_order_ll, true, null), false)
    }

    override fun gruposOrdenados(): ArrayList<TaskGroup> {
        val grupos = ArrayList<TaskGroup>(Globals.project!!.task_groups!!)
        grupos[grupo] = grupos[grupo].copy(tasks = ArrayList(tareas.map { it!!.second }))
        return grupos
    }
}
