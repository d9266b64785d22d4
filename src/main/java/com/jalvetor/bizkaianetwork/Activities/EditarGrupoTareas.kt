/*
 * Edits or deletes the task group in Globals.taskGroup, which belongs to Globals.project; both
 * globals must be set before this screen starts because they are dereferenced with !!. onResume
 * fills the title and description fields from the global group, the menu's done item validates the
 * title and sends an edit request, and the delete row sends a delete request, both through
 * APIClient. Both callbacks handle responses the same way: on 200 they replace Globals.project
 * with the returned data and close the screen, and on any other outcome they hide the overlay
 * layout so the user can try again.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.ModelPost.GrupoTareasPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class EditarGrupoTareas : AppCompatActivity() {
    // Cuerpo de la peticion
    var grupoTareasPost: GrupoTareasPost? = null

    // Toolbar
    var toolbar: Toolbar? = null

    // Progress bar
    var progressBar: ProgressBar? = null

    //Relative Layout
    var relativeLayout: RelativeLayout? = null

    // Vistas
    var titulo: EditText? = null
    var descripcion: EditText? = null

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with LocaleHelper.onAttach, so resource lookups such as the
        // toolbar title and toast strings go through the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_grupo_tareas)

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_editar_grupo)
        setSupportActionBar(toolbar)

        // Starts with no title or description, since both are read from the fields only when the
        // user confirms.
        grupoTareasPost = GrupoTareasPost(null, null)

        relativeLayout = findViewById(R.id.a_editar_grupo_tareas_rl)

        titulo = findViewById(R.id.a_editar_grupo_tareas_titulo_et)
        descripcion = findViewById(R.id.a_editar_grupo_tareas_descripcion_et)

        // Eliminar grupo
        val tareas = this
        // Inside the anonymous listener, this refers to the listener, so the activity is captured
        // beforehand as tareas for the ProgressBar, toasts and resources.
        findViewById<LinearLayout>(R.id.a_editar_grupo_tareas_eliminar_ll).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                progressBar = ProgressBar(tareas, null, android.R.attr.progressBarStyleLarge)
                // Fixed 100 by 100 pixel spinner centred in the overlay.
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                val apiClient = APIClient(application)
                // Deletes the group identified by the current project id and group id; the result
                // arrives in onFetched.
                apiClient.borrarGrupoTareas(
                    Globals.project!!.id,
                    Globals.taskGroup!!.id,
                    object : ProjectInterface {
                        // Each branch checks error before touching response, and && or ||
                        // short-circuiting means response!! only runs when error is null. For
                        // example, a failure with error set and response null skips the first four
                        // branches and ends in the connection-error toast.
                        override fun onFetched(
                            response: Response<Project.RootObject>?,
                            error: Throwable?
                        ) {
                            // Grupo borrado
                            if (error == null && response!!.code() == 200) {
                                Toast.makeText(
                                    tareas,
                                    tareas.resources.getString(R.string.grupo_eliminado),
                                    Toast.LENGTH_SHORT
                                ).show()

                                // Stores the project returned by the server so screens reading
                                // Globals.project see the group gone; body()!! throws if the 200
                                // response has no body.
                                Globals.project = response.body()!!.data

                                finish()
                                return
                            }

                            // Credenciales no validas
                            if (error == null && response!!.code() == 403) {
                                Toast.makeText(
                                    tareas,
                                    tareas.resources.getString(R.string.credenciales_no_validas),
                                    Toast.LENGTH_LONG
                                ).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            // A 402 only hides the overlay, with no message.
                            if (error == null && response!!.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            // Actualizacion necesaria
                            if (error == null && response!!.code() == 409) {
                                Toast.makeText(
                                    tareas,
                                    tareas.resources.getString(R.string.actualizacionnecesaria),
                                    Toast.LENGTH_LONG
                                ).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            // Error de conexion
                            if (error != null || (response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409)) {
                                // Reached for a non-null error or any status other than 200, 402,
                                // 403 or 409, since those return earlier.
                                Toast.makeText(
                                    tareas,
                                    tareas.resources.getString(R.string.errorconexion),
                                    Toast.LENGTH_LONG
                                ).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }
                        }
                    })
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this screen replaces anything typed in the fields
        // with the values from Globals.taskGroup.
        titulo!!.setText(Globals.taskGroup!!.title)
        descripcion!!.setText(Globals.taskGroup!!.description)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editar_grupo_tareas, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the done item is handled here; other items fall through to the superclass.
        return if (item.itemId == R.id.menu_editar_grupo_tareas_hecho) {
            // When validation fails, no request is sent and the title field shows its error.
            if (check()) {
                progressBar = ProgressBar(
                    this@EditarGrupoTareas,
                    null,
                    android.R.attr.progressBarStyleLarge
                )
                val params = RelativeLayout.LayoutParams(100, 100)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                relativeLayout!!.addView(progressBar, params)
                relativeLayout!!.visibility = View.VISIBLE
                progressBar!!.visibility = View.VISIBLE

                // Copies the current field text into the reused request body before sending it.
                grupoTareasPost!!.title = titulo!!.text.toString()
                grupoTareasPost!!.description = descripcion!!.text.toString()

                val apiClient = APIClient(application)
                // Sends the edited title and description for the current project and group; the
                // callback mirrors the delete handling above.
                apiClient.editarTareaGrupo(
                    Globals.project!!.id,
                    Globals.taskGroup!!.id,
                    grupoTareasPost,
                    object : ProjectInterface {
                        override fun onFetched(
                            response: Response<Project.RootObject>?,
                            error: Throwable?
                        ) {
                            // Grupo editado
                            if (error == null && response!!.code() == 200) {
                                Toast.makeText(
                                    this@EditarGrupoTareas,
                                    resources.getString(R.string.grupo_editado),
                                    Toast.LENGTH_SHORT
                                ).show()

                                // The returned project replaces the global copy, so other screens
                                // see the new title and description after finish.
                                Globals.project = response.body()!!.data

                                finish()
                                return
                            }

                            // Credenciales no validas
                            if (error == null && response!!.code() == 403) {
                                Toast.makeText(
                                    this@EditarGrupoTareas,
                                    resources.getString(R.string.credenciales_no_validas),
                                    Toast.LENGTH_LONG
                                ).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            // Like the delete flow, a 402 hides the overlay silently.
                            if (error == null && response!!.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            // Actualizacion necesaria
                            if (error == null && response!!.code() == 409) {
                                Toast.makeText(
                                    this@EditarGrupoTareas,
                                    resources.getString(R.string.actualizacionnecesaria),
                                    Toast.LENGTH_LONG
                                ).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                            // Error de conexion
                            if (error != null || (response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409)) {
                                Toast.makeText(
                                    this@EditarGrupoTareas,
                                    resources.getString(R.string.errorconexion),
                                    Toast.LENGTH_LONG
                                ).show()
                                relativeLayout!!.visibility = View.GONE
                                return
                            }

                        }
                    })
            }

            // Returns true even when validation fails, so the done event counts as handled either
            // way.
            true
        } else super.onOptionsItemSelected(item)

    }

    // FUNCIONES COMPROBACION CAMPOS ////////////////////////////////////////////////////////////////
    private fun check(): Boolean {

        // Titulo
        if (titulo!!.text.toString().trim { it <= ' ' }.isEmpty()) {
            // Trimming drops every character at or below a space, so a title of "   " counts as
            // empty and the required-field error appears on the title.
            titulo!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        if (titulo!!.text.toString().isEmpty()) {
            titulo!!.error = resources.getString(R.string.camporequerido)
            return false
        }

        // Only the title is required; the description may be empty.
        return true
    }

}
