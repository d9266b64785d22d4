/*
 * Lets the user pick another resource and a relationship type, then records that relationship. The
 * picker activities report their choices through Globals.recursoPicker and
 * Globals.relationshipPicker: onCreate clears both, and onResume copies them into the two labels
 * when the user comes back. On the done menu item, check() requires both picks. Then the boolean
 * intent extras decide where the relation goes: it is posted for the edited resource, the edited
 * project or, in detail mode, the picked resource, and each post shows a spinner overlay and
 * reacts to the reply's status code. With no extra set, the pair is only appended to
 * Globals.relatedResourceArrayList; the three modes are separate if blocks, so setting more than
 * one extra sends more than one request.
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
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.ModelPost.ProyectoRelacionOtroRecursoPost
import com.jalvetor.bizkaianetwork.ModelPost.RecursoRelacionOtroRecursoPost
import com.jalvetor.bizkaianetwork.ModelPost.RelationShipPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectInterface
import com.jalvetor.bizkaianetwork.Networking.RecursoInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class RelacionRecurso : AppCompatActivity() {
    var toolbar: Toolbar? = null
    /**
     * Read from the "editar_recurso" extra in onCreate, defaulting to false. It and the next two
     * flags are non-null from then on, which the !! uses in the menu handler rely on.
     */
    var recursoEdicion: Boolean? = null
    var proyectoEdicion: Boolean? = null
    var recursoDetalle: Boolean? = null
    var relativeLayout: RelativeLayout? = null
    /**
     * Holds the spinner created by the most recent request; a new one is built and added to
     * relativeLayout each time a request starts.
     */
    var progressBar: ProgressBar? = null
    /**
     * Passes the base context through LocaleHelper.onAttach first, so later resource lookups such
     * as the toolbar title and toast texts go through the returned context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relacion_recurso)
        toolbar = findViewById(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_anadir_entidad)
        setSupportActionBar(toolbar)
        recursoEdicion = intent.getBooleanExtra("editar_recurso", false)
        proyectoEdicion = intent.getBooleanExtra("editar_proyecto", false)
        recursoDetalle = intent.getBooleanExtra("recurso_detalle", false)
        relativeLayout = findViewById(R.id.a_relacion_recurso_rl) as RelativeLayout?
        Globals.relationshipPicker = null
        Globals.recursoPicker = null
        findViewById<LinearLayout>(R.id.a_relacion_recurso_entidad_ll).setOnClickListener {
            val intent = Intent(this@RelacionRecurso, EntidadesPicker::class.java)
            //Si el recurso no es del usuario, solo se le dejan escoger sus propias entidades para generar las relaciones
            if (recursoDetalle!!) {
                // In detail mode this needs Globals.recurso with user_data and Globals.usuario
                // already set. Outside detail mode no "solo_mios" extra is added at all, so the
                // picker falls back on its own default.
                if (Globals.recurso!!.user_data!!.id == Globals.usuario!!.id) {
                    intent.putExtra("solo_mios", false)
                } else {
                    intent.putExtra("solo_mios", true)
                }
            }
            // With SINGLE_TOP, a picker already at the top of the task is reused rather than
            // stacked a second time.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.a_relacion_recurso_relacion_ll).setOnClickListener {
            val intent = Intent(this@RelacionRecurso, RelationshipPicker::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }

    /**
     * Runs on first display and again whenever a picker closes. A label is only overwritten when
     * its pick is non-null, so the layout's default text stays until something is chosen.
     */
    override fun onResume() {
        super.onResume()
        val nombreTv = findViewById<View>(R.id.a_relacion_recurso_nombre_tv) as TextView
        val relacionTv = findViewById<View>(R.id.a_relacion_recurso_relacion_tv) as TextView
        if (Globals.recursoPicker != null) {
            nombreTv.text = Globals.recursoPicker!!.name
        }
        if (Globals.relationshipPicker != null) {
            relacionTv.text = Globals.relationshipPicker!!.title
        }
    }

    /**
     * Inflates the menu that holds the done item handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_relacion_recurso, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // If check() fails it has already shown a toast, and the click is consumed at the
            // final return true without closing the screen.
            R.id.menu_relacion_recurso_hecho -> {
                if (check()) {
                    // Edit-resource mode attaches the picked resource to Globals.recurso on the
                    // server.
                    if (recursoEdicion!!) {
                        //Progress bar setup
                        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                        // The size is given in pixels, 100 by 100, centred in the overlay layout,
                        // which is shown over the form until a reply arrives.
                        val rlParam = RelativeLayout.LayoutParams(100, 100)
                        rlParam.addRule(RelativeLayout.CENTER_IN_PARENT)
                        relativeLayout!!.addView(progressBar, rlParam)
                        relativeLayout!!.visibility = View.VISIBLE
                        progressBar!!.visibility = View.VISIBLE
                        // The body carries a one-item list. For example, picked resource 7 with
                        // relationship 3 gives related_resources = [{id 7, relationship_type_id
                        // 3}], posted under Globals.recurso.id.
                        val recursoRelacionPost = RecursoRelacionOtroRecursoPost(null)
                        val relatedResourceRecursoPost = RelationShipPost(null, null)
                        relatedResourceRecursoPost.id = Globals.recursoPicker!!.id
                        relatedResourceRecursoPost.relationship_type_id = Globals.relationshipPicker!!.id
                        recursoRelacionPost.related_resources = ArrayList()
                        recursoRelacionPost.related_resources!!.add(relatedResourceRecursoPost)
                        APIClient(application).recursoCrearRelacionOtroRecurso(Globals.recurso!!.id, recursoRelacionPost, object : RecursoInterface {
                            override fun onFetched(response: Response<Recurso.RootObject?>?, error: Throwable?) {
                                // On 200 the returned resource replaces Globals.recurso, so
                                // screens reading that global see the new relation, and the
                                // activity closes.
                                if (error == null && response!!.code() == 200) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.relacion_creada), Toast.LENGTH_SHORT).show()
                                    Globals.recurso = response.body()!!.data
                                    relativeLayout!!.visibility = View.GONE
                                    finish()
                                } else if (error == null && response!!.code() == 403) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                } else if (error == null && response!!.code() == 402) {
                                    relativeLayout!!.visibility = View.GONE
                                } else if (error == null && response!!.code() == 409) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                } else if (error != null || response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                }
                            }
                        })
                    }
                    // Project mode follows the same request and reply handling, but posts under
                    // Globals.project.id and stores the returned project on success.
                    if (proyectoEdicion!!) {
                        //Progress bar setup
                        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                        val rlParam = RelativeLayout.LayoutParams(100, 100)
                        rlParam.addRule(RelativeLayout.CENTER_IN_PARENT)
                        relativeLayout!!.addView(progressBar, rlParam)
                        relativeLayout!!.visibility = View.VISIBLE
                        progressBar!!.visibility = View.VISIBLE
                        val proyectoRelacionPost = ProyectoRelacionOtroRecursoPost(null)
                        val relatedResourceProyectoPost = RelationShipPost(null, null)
                        relatedResourceProyectoPost.id = Globals.recursoPicker!!.id
                        relatedResourceProyectoPost.relationship_type_id = Globals.relationshipPicker!!.id
                        proyectoRelacionPost.related_resources = ArrayList()
                        proyectoRelacionPost.related_resources!!.add(relatedResourceProyectoPost)
                        // The reply branches mirror the resource case: 200 replaces
                        // Globals.project and finishes; 403, 402, 409 and the fallback behave as
                        // above.
                        APIClient(application).proyectoCrearRelacionOtroRecurso(Globals.project!!.id, proyectoRelacionPost, object : ProjectInterface {
                            override fun onFetched(response: Response<Project.RootObject?>?, error: Throwable?) {
                                if (error == null && response!!.code() == 200) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.relacion_creada), Toast.LENGTH_SHORT).show()
                                    Globals.project = response.body()!!.data
                                    relativeLayout!!.visibility = View.GONE
                                    finish()
                                } else if (error == null && response!!.code() == 403) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                } else if (error == null && response!!.code() == 402) {
                                    relativeLayout!!.visibility = View.GONE
                                } else if (error == null && response!!.code() == 409) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                } else if (error != null || response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                }
                            }
                        })
                    }
                    // Detail mode needs Globals.recurso, the resource being viewed, as well as
                    // both picks.
                    if (recursoDetalle!!) {
                        //Progress bar setup
                        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
                        val rlParam = RelativeLayout.LayoutParams(100, 100)
                        rlParam.addRule(RelativeLayout.CENTER_IN_PARENT)
                        relativeLayout!!.addView(progressBar, rlParam)
                        relativeLayout!!.visibility = View.VISIBLE
                        progressBar!!.visibility = View.VISIBLE
                        val recursoRelacionPost = RecursoRelacionOtroRecursoPost(null)
                        val relatedResourceRecursoPost = RelationShipPost(null, null)
                        // Detail mode reverses the direction. The request goes to the picked
                        // resource, and the resource being viewed becomes its related entry. The
                        // reply is the picked resource, so Globals.recurso stays the viewed one.
                        relatedResourceRecursoPost.id = Globals.recurso!!.id
                        relatedResourceRecursoPost.relationship_type_id = Globals.relationshipPicker!!.id
                        recursoRelacionPost.related_resources = ArrayList()
                        recursoRelacionPost.related_resources!!.add(relatedResourceRecursoPost)
                        APIClient(application).recursoCrearRelacionOtroRecurso(Globals.recursoPicker!!.id, recursoRelacionPost, object : RecursoInterface {
                            override fun onFetched(response: Response<Recurso.RootObject?>?, error: Throwable?) {
                                // On success only the toast and finish happen; the reply body is
                                // not read.
                                if (error == null && response!!.code() == 200) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.relacion_creada), Toast.LENGTH_SHORT).show()
                                    relativeLayout!!.visibility = View.GONE
                                    finish()
                                } else if (error == null && response!!.code() == 403) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                } else if (error == null && response!!.code() == 402) {
                                    relativeLayout!!.visibility = View.GONE
                                } else if (error == null && response!!.code() == 409) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                } else if (error != null || response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409) {
                                    Toast.makeText(this@RelacionRecurso, this@RelacionRecurso.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.visibility = View.GONE
                                }
                            }
                        })
                    }
                    // En otro caso la relacion solo se añade a la lista, sin llamar al servidor
                    if (!recursoEdicion!!) {
                        if (!proyectoEdicion!!) {
                            if (!recursoDetalle!!) {
                                // The entry holds the picked objects themselves rather than their
                                // ids, so whoever reads the shared list gets the full resource and
                                // relationship data.
                                val relatedResource = RelatedResource(null, null, null)
                                relatedResource.resource_data = Globals.recursoPicker
                                relatedResource.relationship_data = Globals.relationshipPicker
                                // Needs Globals.relatedResourceArrayList to exist already; this
                                // screen only appends to it and never creates it.
                                Globals.relatedResourceArrayList!!.add(relatedResource)
                                finish()
                            }
                        }
                    }
                    // After a request starts the click is consumed, but the activity stays open
                    // until a reply branch calls finish.
                    return true
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks the resource before the relationship, so a click with neither picked shows only the
     * resource toast. It returns true only when both globals are non-null.
     */
    private fun check(): Boolean {
        if (Globals.recursoPicker == null) {
            Toast.makeText(this, resources.getString(R.string.selecciona_un_recurso), Toast.LENGTH_SHORT).show()
            return false
        }
        if (Globals.relationshipPicker == null) {
            Toast.makeText(this, resources.getString(R.string.selecciona_una_relacion), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
