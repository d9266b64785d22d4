/*
 * Lets the user pick a person and a relationship type on two separate picker screens, then links
 * the pair to a project. The pickers pass their choices back through the shared Globals fields,
 * which onCreate clears and onResume reads back into the two labels. Tapping the done item runs
 * check() on both picks. With editar_proyecto set, the pair is posted to the server for
 * Globals.project and the reply code picks the toast. Without it, the pair is only appended to
 * Globals.relatedUserArrayList.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Model.RelatedUser
import com.jalvetor.bizkaianetwork.ModelPost.ProyectoRelacionOtroUsuarioPost
import com.jalvetor.bizkaianetwork.ModelPost.RelationShipPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import java.util.ArrayList

import retrofit2.Response

class RelacionUsuario : AppCompatActivity() {


    //---------- Clases -----------------------------------------------------------------------//
    var toolbar: Toolbar? = null

    //------------ Variables --------------------------------------------------------------------//
    var proyectoEdicion: Boolean = false
    /**
     * Overlay that hosts the spinner while the server call runs; every reply branch sets it back
     * to GONE.
     */
    var relativeLayout: RelativeLayout? = null
    /**
     * Built for each server submission rather than in onCreate.
     */
    var progressBar: ProgressBar? = null

    /**
     * Resources for this activity, such as the toolbar title and toast texts, are read through the
     * context LocaleHelper returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relacion_usuario)

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(resources.getString(R.string.t_anadir_usuario))
        setSupportActionBar(toolbar)

        // Clearing both picks on every creation means a choice left over from an earlier visit
        // cannot pass check(); only the pickers opened below can fill them again.
        Globals.usuarioRelationshipPicker = null
        Globals.usuarioPicker = null

        // Picks the done action: true posts the relation at once, while false (also the result
        // when the extra is missing) stores it locally.
        proyectoEdicion = intent.getBooleanExtra("editar_proyecto", false)

        relativeLayout = findViewById<View>(R.id.a_relacion_usuario_rl) as RelativeLayout

        (findViewById<View>(R.id.a_relacion_usuario_usuario_ll) as LinearLayout).setOnClickListener {
            // FLAG_ACTIVITY_SINGLE_TOP stops a second copy of the picker if one is already on top.
            val intent = Intent(this, UserPicker::class.java)
            intent.putExtra("tipo_picker","relacion")
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

        (findViewById<View>(R.id.a_relacion_usuario_relacion_ll) as LinearLayout).setOnClickListener {
            val intent = Intent(this, UserRelationshipPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }

    /**
     * Runs on first display and again whenever a picker closes, so the labels show whatever the
     * picker stored in Globals. A null pick leaves that label's current text unchanged.
     */
    override fun onResume() {
        super.onResume()
        val usuario = findViewById<View>(R.id.a_relacion_usuario_usuario_tv) as TextView
        val relacion = findViewById<View>(R.id.a_relacion_usuario_relacion_tv) as TextView

        if(Globals.usuarioPicker != null){
            usuario.text = Globals.usuarioPicker!!.name
        }
        if(Globals.usuarioRelationshipPicker != null){
            relacion.text = Globals.usuarioRelationshipPicker!!.title
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_relacion_usuario, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // Returns true for the done item even when check() fails, so the tap always counts as
        // handled.
        if (id == R.id.menu_relacion_usuario_hecho) {
            if(check()) {
                if (proyectoEdicion) {
                    progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                    // A 100 by 100 pixel spinner, centred in the overlay.
                    val params = RelativeLayout.LayoutParams(100, 100)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar, params)
                    relativeLayout!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE

                    // The body carries one related user: the picked user's id and the picked
                    // relationship type's id. The !! reads rely on check() having passed.
                    val proyectoRelacionOtroUsuario = ProyectoRelacionOtroUsuarioPost(null)
                    val item = RelationShipPost(null, null)
                    item.id = Globals.usuarioPicker!!.id
                    item.relationship_type_id = Globals.usuarioRelationshipPicker!!.id
                    proyectoRelacionOtroUsuario.related_users = ArrayList()
                    proyectoRelacionOtroUsuario.related_users!!.add(item)


                    val apiClient = APIClient(application)
                    // Needs Globals.project to be set, because its id names the project on the
                    // server.
                    apiClient.proyectoCrearRelacionOtroUsuario(Globals.project!!.id, proyectoRelacionOtroUsuario, object : ProjectInterface {
                        // Reply handling in order: 200 stores the returned project and closes. 403
                        // and 409 show their messages, and 402 shows none; all three hide the
                        // overlay and keep the screen open. A thrown error t or any other code
                        // falls through to the connection error toast.
                        override fun onFetched(response: Response<Project.RootObject>?, t: Throwable?) {
                            if (t == null) {
                                if (response!!.code() == 200) {
                                    Toast.makeText(this@RelacionUsuario, resources.getString(R.string.relacion_creada), Toast.LENGTH_SHORT).show()
                                    // The shared project is replaced with the server's updated
                                    // copy before the screen finishes.
                                    Globals.project = response.body()!!.data
                                    relativeLayout!!.visibility = View.GONE
                                    finish()
                                    return
                                }
                            }

                            if (t == null) {
                                if (response!!.code() == 403) {
                                    Toast.makeText(this@RelacionUsuario, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }

                            if (t == null) {
                                if (response!!.code() == 402) {
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }

                            if (t == null) {
                                if (response!!.code() == 409) {
                                    Toast.makeText(this@RelacionUsuario, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                    return
                                }
                            }

                            if (t == null) {
                                if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                                    return
                                }
                            }

                            Toast.makeText(this@RelacionUsuario, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                            relativeLayout!!.visibility = View.GONE
                        }
                    })
                } else {
                    // Offline path: nothing is sent. The picked user and relationship are wrapped
                    // in a RelatedUser and appended to the shared list, which must already exist.
                    val relatedUser = RelatedUser(null, null)
                    relatedUser.user_data = Globals.usuarioPicker
                    relatedUser.relationship_data = Globals.usuarioRelationshipPicker
                    Globals.relatedUserArrayList!!.add(relatedUser)
                    finish()
                }
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Tests the user first, so when both picks are missing only the user toast appears. Returns
     * false at the first missing pick.
     */
    private fun check(): Boolean {
        if(Globals.usuarioPicker == null){
            Toast.makeText(this,resources.getString(R.string.selecciona_un_usuario), Toast.LENGTH_SHORT).show()
            return false
        }
        if(Globals.usuarioRelationshipPicker == null){
            Toast.makeText(this,resources.getString(R.string.selecciona_una_relacion), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
