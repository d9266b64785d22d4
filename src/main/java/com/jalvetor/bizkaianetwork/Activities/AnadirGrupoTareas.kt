/*
 * Collects a name and description and creates a task group in the project stored in
 * Globals.project. The toolbar menu's done item runs check() on the name. When the name passes, a
 * spinner is added to the overlay layout, the two fields become a GrupoTareasPost and
 * APIClient.nuevoGrupoTareas sends it. A 200 reply replaces Globals.project with the returned
 * project and closes the screen, while other codes show a toast, hide the overlay, or both.
 * onCreate must bind nombre and descripcion before any menu action, since check() and the post
 * read them with !!.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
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

class AnadirGrupoTareas : AppCompatActivity() {

    var toolbar: Toolbar? = null
    /**
     * Container for the progress spinner; it is shown when a request starts and set to GONE on the
     * failure paths.
     */
    var relativeLayout: RelativeLayout? = null
    /**
     * A new spinner is created and added on each submit.
     */
    var progressBar: ProgressBar? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_anadir_grupo_tareas)

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_nuevo_grupo)
        setSupportActionBar(toolbar)

        nombre = findViewById(R.id.a_anadir_grupo_tareas_et)
        descripcion = findViewById(R.id.a_anadir_grupo_tareas_descripcion_et)
        relativeLayout = findViewById(R.id.a_anadir_grupo_tareas_rl)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_nuevo_grupo_tareas, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_nuevo_grupo_tareas_hecho -> {
                // An invalid name only marks the field with an error; no request is sent.
                if( check() ){
                    progressBar = ProgressBar(
                        this@AnadirGrupoTareas,
                        null,
                        android.R.attr.progressBarStyleLarge
                    )
                    val params = RelativeLayout.LayoutParams(
                        100,
                        100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar, params)
                    relativeLayout!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE
                    val grupoTareasPost = GrupoTareasPost(nombre!!.text.toString(), descripcion!!.text.toString())

                    val client = APIClient(application)
                    client.nuevoGrupoTareas(Globals.project!!.id, grupoTareasPost, object :
                        ProjectInterface {
                        override fun onFetched(response: Response<Project.RootObject>?, t: Throwable?) {
                            if( t == null && response!!.code() == 200 ){
                                Toast.makeText(this@AnadirGrupoTareas, resources.getString(R.string.grupo_creado), Toast.LENGTH_SHORT).show()
                                // The project in the reply replaces the stored one before the
                                // screen closes.
                                Globals.project = response.body()!!.data
                                this@AnadirGrupoTareas.finish()
                            } else if( t == null && response!!.code() == 403 ) {
                                Toast.makeText(this@AnadirGrupoTareas, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            } else if( t == null && response!!.code() == 402 ){
                                // 402 hides the spinner without a message.
                                relativeLayout!!.visibility =View.GONE
                            } else if( t == null && response!!.code() == 409 ) {
                                Toast.makeText(this@AnadirGrupoTareas, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                            } else if( t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409 ){
                            } else {
                                Toast.makeText(this@AnadirGrupoTareas, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility =View.GONE
                            }
                        }
                    })
                }
                // The done item counts as handled whether or not the name passed check().
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Bound in onCreate; read by check() and when the post is built.
     */
    var nombre: EditText? = null
    var descripcion: EditText? = null

    /**
     * Returns true only when the name has at least one character left after trimming; the
     * description is not checked. Blank means any char with a code up to that of a space, so tabs
     * and newlines count. For "  ab \n", st moves from 0 to 2 and stops at 'a', then en moves from
     * 5 to 3 and stops at 'b', leaving "ab". An all-blank or empty name ends with st past en and
     * an empty result.
     */
    private fun check(): Boolean {

        // Recorta los espacios al principio y al final del nombre
        var str = nombre!!.text.toString()
        var c = ' '
        var st = 0
        var en = str.length - 1
        var changed = false

        while( st <= en ){
            c = str.get(if(!changed) st  else  en)
            val esBlanco = if(!changed) c.toInt() <= ' '.toInt()  else  c.toInt() <= ' '.toInt()
            if(!changed) {
                if (esBlanco) {
                    st++
                } else {
                    changed = true
                }
            } else {
                if( esBlanco ){
                    en--
                } else {
                    break
                }
            }
        }


        str = str.subSequence(st, en + 1).toString()

        // An empty result puts the required-field error on the name field.
        if( str.length == 0 ){
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        if( nombre!!.text.toString().length == 0 ){
            nombre!!.error = resources.getString(R.string.camporequerido)
            return false
        }
        return true
    }

}
