/*
 * Shows the project stored in Globals.project as an editable plan: one bold header per task group,
 * then that group's task rows, then an "add task" row. onResume re-reads Globals.project and
 * pintarPlanes rebuilds the whole list, so any change made to it while other screens were open
 * shows up when this screen returns. Child screens get their target in one of three ways: tapping
 * a group or task stores it in Globals.taskGroup or Globals.task, the add row sends the group id
 * as an extra, and a task long-press sends the group's position as an extra. The "done" menu item
 * just closes the screen.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

class EditarPlan : AppCompatActivity()  {

    /**
     * Set on every onResume. pintarPlanes needs it non-null, with non-null task_groups and
     * non-null tasks in each group, or the !! operators throw.
     */
    var project: Project? = null
    var plan_ll: LinearLayout? = null
    var nuevo_grupo_tareas : LinearLayout? = null
    var toolbar: Toolbar? = null

    /**
     * Every resources.getString call here uses the context that LocaleHelper.onAttach returns, so
     * the texts follow the locale it chooses.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_plan)

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title  = resources.getString(R.string.t_editar_plan)
        setSupportActionBar(toolbar)

        // Only the container is found here. Its rows are built in onResume, so that returning from
        // a child screen redraws them.
        plan_ll = findViewById(R.id.a_proyecto_detalle_editar_planes_ll)
        nuevo_grupo_tareas = findViewById(R.id.a_proyecto_detalle_editar_anadir_grupo_ll)
        nuevo_grupo_tareas!!.setOnClickListener {
            val i = Intent(this, AnadirGrupoTareas::class.java)
            i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
        }
    }

    override fun onResume() {
        super.onResume()
        this.project = Globals.project
        pintarPlanes()
    }



    /**
     * removeAllViews comes first because this runs on every resume, and without it each return
     * would append a second copy of the plan. For 2 groups with 3 and 0 tasks, the container ends
     * up with 2 headers, 3 task rows and 2 add rows, 7 children in all.
     */
    private fun pintarPlanes() {
        plan_ll!!.removeAllViews()
        // With no groups, only the centred "no tasks" label is shown. No add-task row can appear
        // then, because add rows are built per group.
        if (project!!.task_groups!!.size == 0) {
            val tv = TextView(applicationContext)
            tv.text = resources.getString(R.string.no_hay_tareas_para_este_proyecto)
            tv.gravity = Gravity.CENTER
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            tv.layoutParams = layoutParams
            tv.setPadding(10, 30, 10, 30)
            plan_ll!!.addView(tv)
        } else {
            var posicionGrupo = 0
            for (taskGroup in project!!.task_groups!!) {
                val tv = TextView(applicationContext)
                tv.text = taskGroup.title
                tv.setTypeface(tv.typeface, Typeface.BOLD)
                // Gravity.CENTER already includes horizontal centring, so OR-ing it with START
                // sets both horizontal bits, not START alone.
                tv.gravity = Gravity.START or Gravity.CENTER
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                tv.layoutParams = layoutParams
                tv.setPadding(40, 30, 10, 30)
                // The edit screen gets no extra. The chosen group reaches it only through
                // Globals.taskGroup, which is set just before the start.
                tv.setOnClickListener { v ->
                    Globals.taskGroup = taskGroup
                    val i = Intent(this, EditarGrupoTareas::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(i)
                }
                // Opens group reordering with no extra. Returning true consumes the long-press, so
                // the short-click listener does not also fire.
                tv.setOnLongClickListener(View.OnLongClickListener {
                    val i = Intent(this, OrdenarGrupoTareas::class.java)
                    i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(i)
                    true
                })
                plan_ll!!.addView(tv)
                for (task in taskGroup.tasks!!) {
                    val ll = LinearLayout(applicationContext)
                    val filaParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    ll.layoutParams = filaParams
                    ll.orientation = LinearLayout.HORIZONTAL
                    // Task rows are indented 80px, against 40px for the group header, so they read
                    // as nested under it.
                    ll.setPadding(80, 20, 10, 20)
                    // The task reaches EditarTarea only through Globals.task, in the same way
                    // groups reach their edit screen.
                    ll.setOnClickListener {
                        Globals.task = task
                        val i = Intent(this, EditarTarea::class.java)
                        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(i)
                    }
                    // The lambda would otherwise capture the var posicionGrupo itself and read it
                    // after the loop has advanced. With 3 groups, every row would then send 3
                    // instead of 0, 1 or 2.
                    val grupo = posicionGrupo
                    ll.setOnLongClickListener(View.OnLongClickListener {
                        val i=Intent(this, OrdenarTareas::class.java)
                        // This sends the group's position in task_groups, not its id. The add row
                        // below sends the id instead.
                        i.putExtra("grupo", grupo)
                        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(i)

                        true
                    })
                    val tarea_tv = TextView(applicationContext)
                    tarea_tv.text = task.title
                    tarea_tv.gravity = Gravity.START or Gravity.CENTER
                    val tareaParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    tarea_tv.layoutParams = tareaParams
                    // The 20px left padding matches the add-task label below, so titles line up
                    // with the add text.
                    tarea_tv.setPadding(20, 0, 0, 0)
                    ll.addView(tarea_tv)
                    if (task.url != null) {
                        val url_ll = LinearLayout(applicationContext)
                        url_ll.orientation = LinearLayout.VERTICAL
                        val urlParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        urlParams.gravity = Gravity.END
                        url_ll.layoutParams = urlParams
                        ll.addView(url_ll)
                    }
                    plan_ll!!.addView(ll)
                }
                // One add row closes each group, including groups with no tasks, so every group
                // can gain a task.
                val ll = LinearLayout(applicationContext)
                val filaParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                ll.layoutParams = filaParams
                ll.orientation = LinearLayout.HORIZONTAL
                ll.setPadding(80, 20, 10, 20)
                val iv = ImageView(applicationContext)
                iv.setBackgroundResource(R.drawable.ic_add_black_18dp)
                val iconoParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                iconoParams.gravity = Gravity.START
                iv.layoutParams = iconoParams
                val anadir_tv = TextView(applicationContext)
                anadir_tv.text = resources.getString(R.string.anadir_tarea)
                anadir_tv.setTypeface(anadir_tv.typeface, Typeface.BOLD)
                anadir_tv.gravity = Gravity.START or Gravity.CENTER
                val anadirParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                anadir_tv.layoutParams = anadirParams
                anadir_tv.setPadding(20, 0, 0, 0)
                ll.addView(iv)
                ll.addView(anadir_tv)
                ll.setOnClickListener {
                    val i = Intent(this, AnadirTarea::class.java)
                    // The group id is read when the row is tapped, from the taskGroup that this
                    // loop pass captured.
                    i.putExtra("task_group", taskGroup.id)
                    i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(i)
                }
                plan_ll!!.addView(ll)
                // Incremented only after all of this group's rows are built, so grupo matches the
                // group being drawn.
                posicionGrupo++
            }
        }
    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editar_plan, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the "done" item is handled here. Other items go to the default handling.
        return if (item.itemId == R.id.menu_editar_plan_hecho) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
