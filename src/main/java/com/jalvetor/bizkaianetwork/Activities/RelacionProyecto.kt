/*
 * Collects a project and a relationship type for a resource and saves the pair. Two rows open
 * ProyectosPicker and RelationshipPicker, which hand their choice back through
 * Globals.proyectoPicker and Globals.relationshipPicker; onResume copies those into the text
 * views. The done action first runs check. It then posts the relation to the server for
 * Globals.recurso when the editar_recurso extra is true. Otherwise it only appends a
 * RelatedProject to Globals.relatedProjectArrayList, without any request. onCreate must clear both
 * globals before any picker runs.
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
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Model.RelatedProject
import com.jalvetor.bizkaianetwork.ModelPost.RecursoRelacionOtroProyectoPost
import com.jalvetor.bizkaianetwork.ModelPost.RelationShipPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.RecursoInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class RelacionProyecto : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var recursoEdicion: Boolean? = null

    var progressBar: ProgressBar? = null
    var relativeLayout: RelativeLayout? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relacion_proyecto)

        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.setTitle(this.resources.getString(R.string.t_anadir_recurso))
        setSupportActionBar(toolbar)

        // A missing extra counts as false, which selects the local-only path on save.
        recursoEdicion = this.intent.getBooleanExtra("editar_recurso", false)

        relativeLayout = findViewById(R.id.a_relacion_proyecto_rl)

        // Both pickers are cleared here, so a choice left from an earlier visit is neither shown
        // nor saved. Returning from a picker does not reach this code, because it goes through
        // onResume only.
        Globals.relationshipPicker=null
        Globals.proyectoPicker=null

        this.findViewById<LinearLayout>(R.id.a_relacion_proyecto_proyecto_ll).setOnClickListener {
            val picker = Intent(this, ProyectosPicker::class.java)
            // SINGLE_TOP reuses the picker if it is already the top activity instead of stacking a
            // second copy.
            picker.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(picker)
        }

        this.findViewById<LinearLayout>(R.id.a_relacion_proyecto_relacion_ll).setOnClickListener {
            val picker = Intent(this, RelationshipPicker::class.java)
            picker.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(picker)
        }

    }



    /**
     * Runs again each time a picker finishes. A null global leaves the text view as it was, so a
     * row keeps its layout text until something is picked.
     */
    override fun onResume() {
        super.onResume()

        val nombre = this.findViewById<TextView>(R.id.a_relacion_proyecto_nombre_tv)
        val relacion = this.findViewById<TextView>(R.id.a_relacion_proyecto_relacion_tv)

        // relleno proyecto
        if (Globals.proyectoPicker != null) nombre.text = Globals.proyectoPicker!!.name

        // relleno relacion si hay
        if (Globals.relationshipPicker != null) relacion.text = Globals.relationshipPicker!!.title
    }


    // MARK: - MENUS
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_relacion_recurso, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_relacion_recurso_hecho) {
            // check shows its own toast on failure. The item still counts as handled because true
            // is returned below.
            if (check() == true){
                // editar
                if (recursoEdicion!!) {
                    // progress
                    progressBar = ProgressBar(this@RelacionProyecto, null, android.R.attr.progressBarStyleLarge)
                    val lp = RelativeLayout.LayoutParams(100, 100) // Width , height
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                    relativeLayout!!.addView(progressBar, lp)
                    relativeLayout!!.visibility = View.VISIBLE
                    progressBar!!.visibility = View.VISIBLE

                    // The post carries one related project: the picked project's id, and the
                    // picked relationship's id as relationship_type_id. Both globals are known
                    // non-null because check passed.
                    val recursoPost: RecursoRelacionOtroProyectoPost = RecursoRelacionOtroProyectoPost(null)      // creo el post

                    val relatedProject = RelationShipPost(null, null)
                    relatedProject.id = Globals.proyectoPicker!!.id
                    relatedProject.relationship_type_id= Globals.relationshipPicker!!.id

                    // related projects
                    recursoPost.related_projects = ArrayList()
                    recursoPost.related_projects!!.add(relatedProject)


                    val client = APIClient(this.application)
                    // Globals.recurso must be set in edit mode; its id names the resource the
                    // relation is attached to.
                    client.recursoCrearRelacionOtroProyecto(Globals.recurso!!.id, recursoPost, object : RecursoInterface {

                        override fun onFetched(response: Response<Recurso.RootObject?>?, error: Throwable?) {
                            // Only a 200 closes the screen. Each other branch hides the overlay
                            // and stays here, so the user can change the choice and try again.
                            if (error == null && response!!.code() == 200) {
                                Toast.makeText(this@RelacionProyecto, this@RelacionProyecto.resources.getString(R.string.relacion_creada), Toast.LENGTH_SHORT).show()

                                // The resource returned by the server replaces the global copy, so
                                // screens reading Globals.recurso see the server's version.
                                Globals.recurso = response.body()!!.data
                                // volver
                                relativeLayout!!.visibility = View.GONE
                                this@RelacionProyecto.finish()
                            } else if (error == null && response!!.code() == 403) {
                                Toast.makeText(this@RelacionProyecto, this@RelacionProyecto.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            } else if (error == null && response!!.code() == 402) {
                                relativeLayout!!.visibility = View.GONE
                            } else if (error == null && response!!.code() == 409) {
                                Toast.makeText(this@RelacionProyecto, this@RelacionProyecto.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            } else if (error == null && (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409)) {
                            } else {
                                Toast.makeText(this@RelacionProyecto, this@RelacionProyecto.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.visibility = View.GONE
                            }
                        }
                    })

                }
                else {
                    // voy a crear uno desde cero entonces simplemente guardo el project en el global

                    val relationshipProject = RelatedProject(null, null, null)
                    // Nothing is sent in this path; the pair is only appended to the shared list,
                    // which ProyectosPicker checks to refuse the same project twice. The list must
                    // be non-null.
                    relationshipProject.project_data= Globals.proyectoPicker
                    relationshipProject.relationship_data= Globals.relationshipPicker
                    Globals.relatedProjectArrayList!!.add(relationshipProject)
                    finish()
                }

            }

            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the project first and the relationship second, so only the first missing choice is
     * reported; for example, with neither picked, only the project toast appears.
     */
    private fun check():Boolean {
        if (Globals.proyectoPicker == null) {
            Toast.makeText(this, this.resources.getString(R.string.selecciona_un_proyecto), Toast.LENGTH_SHORT).show()
            return false
        }
        if (Globals.relationshipPicker == null) {
            Toast.makeText(this, this.resources.getString(R.string.selecciona_una_relacion), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
