/*
 * Lets the user choose five project-list filters, storing each choice as a string in the default
 * SharedPreferences and showing the current value of each on its own TextView. onCreate binds the
 * five TextViews, and each one opens a single-choice dialog. Picking an item writes one key
 * (filter_order, filter_created_by, filter_tasks, filter_private or filter_archived), applies it,
 * closes the dialog and calls pintarEstados. pintarEstados re-reads all five keys and redraws
 * every label. The toolbar's filter item only closes the screen, because each choice was already
 * saved when it was picked.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.jalvetor.bizkaianetwork.R

class FiltrosProyectos : AppCompatActivity() {

    var toolbar: Toolbar? = null

    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    var order_by: String? = null
    var created_by: String? = null
    var asigned_tasks: String? = null
    var archivado: String? = null
    var privado: String? = null

    /**
     * These labels both open their dialog when tapped and show the stored value. They are assigned
     * in onCreate before the last pintarEstados call, which relies on all five being non-null.
     */
    var ordenado_por_tv : TextView? = null
    var creado_por_tv : TextView? = null
    var tareas_tv : TextView? = null
    var privado_tv : TextView? = null
    var archivado_tv: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filtros_proyectos)

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar

        toolbar!!.title = resources.getString(R.string.t_filtro_de_mis_proyectos)
        setSupportActionBar(toolbar)

        // All five dialog handlers share this one editor. apply() updates the in-memory
        // preferences at once and writes to disk in the background, so the pintarEstados call
        // right after it already reads the new value.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = sharedPreferences.edit()

        // Relativas al filtro ordenado por

        ordenado_por_tv = findViewById<TextView>(R.id.a_filtros_proyectos_ordenado_por_tv)
        ordenado_por_tv!!.setOnClickListener{
            val alertDialog = AlertDialog.Builder(this)
            // The position of each string in this array must match the when indices below. For
            // example, index 3 is completado_descendente and saves "status_desc", so reordering
            // the array means reordering the branches too.
            val items = arrayOf<CharSequence>(resources.getString(R.string.nombre_ascendente), resources.getString(R.string.nombre_descendente), resources.getString(R.string.completado_ascendente), resources.getString(R.string.completado_descendente), resources.getString(R.string.fecha_actualizacion), resources.getString(R.string.fecha_de_siguiente_tarea))
            // A checked index of -1 preselects nothing, so the dialog never marks the current
            // choice. Picking an item saves it at once, with no confirm button.
            alertDialog.setSingleChoiceItems (items, -1) {dialog, which ->
                when (which) {
                    0 -> {
                        editor.putString ("filter_order", "name_asc")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    1 -> {
                        editor.putString ("filter_order", "name_desc")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    2 -> {
                        editor.putString ("filter_order", "status_asc")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    3 -> {
                        editor.putString ("filter_order", "status_desc")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    4 -> {
                        // These stored strings must match the labels in pintarEstados exactly. A
                        // value it does not know leaves the label text unchanged.
                        editor.putString ("filter_order", "updated_at_asc")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    5 -> {
                        editor.putString ("filter_order", "next_task_asc")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                }
            }
            // The negative button has a null listener, so it only closes the dialog and leaves the
            // stored filter as it was.
            alertDialog.setNegativeButton(resources.getString(R.string.cancelar), null)
            alertDialog.setTitle(resources.getString(R.string.ordenado_por))
            alertDialog.show()
        }

        // Relativas al filtro creado por mi

        creado_por_tv = findViewById<TextView>(R.id.a_filtros_proyectos_creados_por_mi_tv)
        creado_por_tv!!.setOnClickListener{
            val alertDialog = AlertDialog.Builder(this)
            // Three options: index 0 clears the filter, index 1 stores "true" and index 2 stores
            // "false".
            val items = arrayOf<CharSequence>(resources.getString(R.string.todos), resources.getString(R.string.solo_creados_por_mi), resources.getString(R.string.solo_creados_por_otros))
            alertDialog.setSingleChoiceItems(items, -1) { dialog, which ->
                when (which) {
                    0 -> {
                        editor.putString ("filter_created_by", null)
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    1 -> {
                        // The flag is stored as the text "true" or "false", not as a boolean, so
                        // any reader has to compare strings.
                        editor.putString ("filter_created_by", "true")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    2 -> {
                        editor.putString ("filter_created_by", "false")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                }
            }
            alertDialog.setNegativeButton(resources.getString(R.string.cancelar), null)
            alertDialog.setTitle(resources.getString(R.string.creados_por_mi))
            alertDialog.show()
        }

        // Relativas al filtro tareas asignadas a mi

        tareas_tv = findViewById<TextView>(R.id.a_filtros_proyectos_tareas_asignadas_tv)
        tareas_tv!!.setOnClickListener{
            val alertDialog = AlertDialog.Builder(this)
            // Same three-way pattern as the created-by filter, stored under filter_tasks.
            val items = arrayOf<CharSequence>(resources.getString(R.string.todos), resources.getString(R.string.solo_con_tareas_asignadas), resources.getString(R.string.solo_sin_tareas_asignadas))
            alertDialog.setSingleChoiceItems(items, -1) { dialog, which ->
                when (which) {
                    0 -> {
                        editor.putString ("filter_tasks", null)
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    1 -> {
                        editor.putString ("filter_tasks", "true")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    2 -> {
                        editor.putString ("filter_tasks", "false")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                }
            }
            alertDialog.setNegativeButton(resources.getString(R.string.cancelar), null)
            alertDialog.setTitle(resources.getString(R.string.con_tares_asignadas_a_mi))
            alertDialog.show()
        }

        // Relativas al filtro privados

        privado_tv = findViewById<TextView>(R.id.a_filtros_proyectos_privado_tv)
        privado_tv!!.setOnClickListener {
            val alertDialog = AlertDialog.Builder(this)
            // Same pattern again under filter_private: null for all, "true" for private only,
            // "false" for public only.
            val items = arrayOf<CharSequence>(resources.getString(R.string.todos), resources.getString(R.string.solo_privados), resources.getString(R.string.solo_publicos))
            alertDialog.setSingleChoiceItems(items, -1) { dialog, which ->
                when (which) {
                    0 -> {
                        editor.putString ("filter_private", null)
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    1 -> {
                        editor.putString ("filter_private", "true")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    2 -> {
                        editor.putString ("filter_private", "false")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                }
            }
            alertDialog.setNegativeButton(resources.getString(R.string.cancelar), null)
            alertDialog.setTitle(resources.getString(R.string.privado))
            alertDialog.show()
        }

        // Relativas al filtro archivado

        archivado_tv = findViewById<TextView>(R.id.a_filtros_proyectos_archivado_tv)
        archivado_tv!!.setOnClickListener {
            val alertDialog = AlertDialog.Builder(this)
            // Under filter_archived, "true" means archived only and "false" means not archived.
            val items = arrayOf<CharSequence>(resources.getString(R.string.todos), resources.getString(R.string.solo_archivados), resources.getString(R.string.no_archivados))
            alertDialog.setSingleChoiceItems(items, -1) { dialog, which ->
                when (which) {
                    0 -> {
                        editor.putString ("filter_archived", null)
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    1 -> {
                        editor.putString ("filter_archived", "true")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                    2 -> {
                        editor.putString ("filter_archived", "false")
                        editor.apply()
                        dialog.dismiss()
                        pintarEstados()
                    }
                }
            }
            alertDialog.setNegativeButton(resources.getString(R.string.cancelar), null)
            alertDialog.setTitle(resources.getString(R.string.l_proy_archivado))
            alertDialog.show()
        }

        // Paints the saved state once on open, after all five TextViews are bound. Running it
        // earlier would hit a null label.
        pintarEstados()
    }

    /**
     * Reads every filter key again on each call, not just the one that changed, and sets each
     * label from its value. For example, if filter_created_by holds "false", created_by is
     * "false", the else branch runs and the label reads solo_creados_por_otros.
     */
    private fun pintarEstados () {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The default is "name_asc", so with nothing saved the ordering label shows
        // nombre_ascendente. The four other keys default to null.
        order_by = sharedPreferences.getString("filter_order", "name_asc")
        created_by = sharedPreferences.getString("filter_created_by", null)
        asigned_tasks = sharedPreferences.getString("filter_tasks", null)
        privado = sharedPreferences.getString("filter_private", null)
        archivado = sharedPreferences.getString("filter_archived", null)

        // This when has no else branch, so a stored order string outside the six known ones leaves
        // the label with its previous text.
        when (order_by) {
            "name_asc" -> {
                ordenado_por_tv!!.text = resources.getString(R.string.nombre_ascendente)
            }
            "name_desc" -> {
                ordenado_por_tv!!.text = resources.getString(R.string.nombre_descendente)
            }
            "status_asc" -> {
                ordenado_por_tv!!.text = resources.getString(R.string.completado_ascendente)
            }
            "status_desc" -> {
                ordenado_por_tv!!.text = resources.getString(R.string.completado_descendente)
            }
            "updated_at_asc" -> {
                ordenado_por_tv!!.text = resources.getString(R.string.fecha_actualizacion)
            }
            "next_task_asc" -> {
                ordenado_por_tv!!.text = resources.getString(R.string.fecha_de_siguiente_tarea)
            }
        }

        // null means no filter. The else branch catches "false" and also any other non-null text,
        // which is then shown as "created by others".
        when (created_by) {
            null -> {
                creado_por_tv!!.text = resources.getString(R.string.todos)
            }
            "true" -> {
                creado_por_tv!!.text = resources.getString(R.string.solo_creados_por_mi)
            }
            else -> {
                creado_por_tv!!.text = resources.getString(R.string.solo_creados_por_otros)
            }
        }

        when (asigned_tasks) {
            null -> {
                tareas_tv!!.text = resources.getString(R.string.todos)
            }
            "true" -> {
                tareas_tv!!.text = resources.getString(R.string.solo_con_tareas_asignadas)
            }
            else -> {
                tareas_tv!!.text = resources.getString(R.string.solo_sin_tareas_asignadas)
            }
        }

        when (privado) {
            null -> {
                privado_tv!!.text = resources.getString(R.string.todos)
            }
            "true" -> {
                privado_tv!!.text = resources.getString(R.string.solo_privados)
            }
            else -> {
                privado_tv!!.text = resources.getString(R.string.solo_publicos)
            }
        }

        when (archivado) {
            null -> {
                archivado_tv!!.text = resources.getString(R.string.todos)
            }
            "true" -> {
                archivado_tv!!.text = resources.getString(R.string.solo_archivados)
            }
            else -> {
                archivado_tv!!.text = resources.getString(R.string.no_archivados)
            }
        }
    }

    /**
     * Adds the menu_filtros items, which include the filter action handled below, to the toolbar
     * that was set as the action bar in onCreate.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate (R.menu.menu_filtros, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The filter action just closes this activity and sets no result. The chosen values are
     * already in the preferences, so nothing more is passed back. Any other item goes to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filtros_filtrar -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
