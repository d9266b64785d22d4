package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetor.bizkaianetwork.Adapters.OrdenarTareasAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.Task
import com.jalvetor.bizkaianetwork.Model.TaskGroup
import com.jalvetor.bizkaianetwork.ModelPost.OrdenarGrupoTareasPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.woxthebox.draglistview.DragListView

import retrofit2.Response

/**
 * Reorders the tasks of group "grupo" (its index in Globals.project's task_groups) by dragging.
 * The plan endpoint takes every group, so "hecho" sends all of them with this group's tasks in
 * lista's order.
 */
class OrdenarTareas : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var progressBar: ProgressBar? = null
    var relativeLayout: RelativeLayout? = null
    var grupo: Int = 0
    var lista: ArrayList<Pair<Long, Task>?> = ArrayList()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ordenar_tareas)

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.l_ordenar_tareas_titulo)
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_ordenar_tareas_rl)

        grupo = intent.getIntExtra("grupo", 0)
        for ((i, tarea) in Globals.project!!.task_groups!![grupo].tasks!!.withIndex()) {
            lista.add(Pair(i.toLong(), tarea))
        }

        val dragListView = findViewById<DragListView>(R.id.a_ordenar_tareas_dlv)
        dragListView.setLayoutManager(LinearLayoutManager(this))
        dragListView.setAdapter(OrdenarTareasAdapter(lista, R.layout.list_item_task_order, R.id.list_item_task_order_ll, true, null), false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ordenar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.menu_ordenar_hecho) return super.onOptionsItemSelected(item)

        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE

        val tareas = ArrayList<Task>()
        for (par in lista) tareas.add(par!!.second)
        val grupos = ArrayList<TaskGroup>(Globals.project!!.task_groups!!)
        grupos[grupo] = grupos[grupo].copy(tasks = tareas)

        APIClient(application).ordenarGrupoTareas(Globals.project!!.id, OrdenarGrupoTareasPost(grupos), object : ProjectInterface {
            override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@OrdenarTareas, resources.getString(R.string.datos_actualizados), Toast.LENGTH_SHORT).show()
                    Globals.project = response.body()!!.data
                    finish()
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@OrdenarTareas, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 402) {
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 409) {
                    Toast.makeText(this@OrdenarTareas, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@OrdenarTareas, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            }
        })
        return true
    }
}
