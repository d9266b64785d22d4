/*
 * Lets the user reorder the task groups of the global project and save that order to the server.
 * onCreate titles the screen from titulo and calls cargar, which builds lista and binds it to the
 * drag list. Tapping "hecho" shows a spinner overlay and posts the result of gruposOrdenados. A
 * 200 reply replaces Globals.project and closes the screen. titulo, cargar and gruposOrdenados are
 * open, so OrdenarTareas swaps what is listed and what is sent while reusing the menu and the
 * reply handling.
 */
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

import com.jalvetor.bizkaianetwork.Adapters.OrdenarGruposAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.TaskGroup
import com.jalvetor.bizkaianetwork.ModelPost.OrdenarGrupoTareasPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.woxthebox.draglistview.DragListView

import retrofit2.Response

/**
 * Reorders the task groups of Globals.project by dragging (long press on a row). The drag adapter
 * moves the pairs inside lista itself, so "hecho" sends the groups in lista's order. OrdenarTareas
 * does the same for the tasks of one group.
 */
open class OrdenarGrupoTareas : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var progressBar: ProgressBar? = null
    var relativeLayout: RelativeLayout? = null
    /**
     * Each pair's first is the group's position at load time, so it stays with its group while
     * pairs are moved.
     */
    var lista: ArrayList<Pair<Long, TaskGroup?>?> = ArrayList()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ordenar_grupo_tareas)

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        // titulo is read here, after construction, so a subclass override already holds its value.
        toolbar!!.title = resources.getString(titulo)
        setSupportActionBar(toolbar)

        relativeLayout = findViewById(R.id.a_ordenar_grupo_tareas_rl)

        val dragListView = findViewById<DragListView>(R.id.a_ordenar_grupo_tareas_dlv)
        dragListView.setLayoutManager(LinearLayoutManager(this))
        cargar(dragListView)
    }

    open val titulo = R.string.l_ordenar_grupos_titulo

    /** Fills the list to reorder and hands it to the drag list. */
    open fun cargar(dragListView: DragListView) {
        // Globals.project and its task_groups must be non-null or !! throws; with groups A, B, C
        // this builds (0,A), (1,B), (2,C), and with no groups the list stays empty.
        for ((i, grupo) in Globals.project!!.task_groups!!.withIndex()) {
            lista.add(Pair(i.toLong(), grupo))
        }
        dragListView.setAdapter(OrdenarGruposAdapter(lista, R.layout.list_item_task_group_order, R.id.list_item_task_group_order_ll, true, null), false)
    }

    /** Every group of the plan, in the order to save. */
    open fun gruposOrdenados(): ArrayList<TaskGroup> {
        val grupos = ArrayList<TaskGroup>()
        // Reads the groups in lista's current order: after dragging C to the top, (2,C), (0,A),
        // (1,B) gives [C, A, B]; a null pair or group throws.
        for (par in lista) grupos.add(par!!.second!!)
        return grupos
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ordenar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, such as the home button, goes to the default handling.
        if (item.itemId != R.id.menu_ordenar_hecho) return super.onOptionsItemSelected(item)

        // A centred 100×100 spinner is added to relativeLayout, which is then shown over the
        // screen while the request runs.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE

        // The payload is built at tap time from gruposOrdenados, so an override decides what is
        // sent.
        APIClient(application).ordenarGrupoTareas(Globals.project!!.id, OrdenarGrupoTareasPost(gruposOrdenados()), object : ProjectInterface {
            override fun onFetched(response: Response<Project.RootObject>?, error: Throwable?) {
                if (error == null && response!!.code() == 200) {
                    Toast.makeText(this@OrdenarGrupoTareas, resources.getString(R.string.datos_actualizados), Toast.LENGTH_SHORT).show()
                    // The server's project replaces the global one before finish, so screens that
                    // read Globals.project see the saved order.
                    Globals.project = response.body()!!.data
                    finish()
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(this@OrdenarGrupoTareas, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 402) {
                    // A 402 only hides the overlay, with no message.
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 409) {
                    // On 409 relativeLayout is not hidden, so the overlay stays up.
                    Toast.makeText(this@OrdenarGrupoTareas, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else {
                    // Reached for any non-null error or any status other than 200, 403, 402 or
                    // 409.
                    Toast.makeText(this@OrdenarGrupoTareas, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            }
        })
        // Returning true marks the tap as handled.
        return true
    }
}
