/*
 * Shows a list of project types fetched from the API, with a done menu item that closes the
 * screen. Each onResume finds the overlay layout, then descargar puts a spinner on it and asks
 * APIClient for the types. The callback either hands the body to cargarLista, which fills the
 * ListView through ProjectTypeAdapter and hides the overlay, or shows a toast chosen by the status
 * code. The overlay must be found before descargar runs, because both the spinner and the callback
 * use it.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Adapters.ProjectTypeAdapter
import com.jalvetor.bizkaianetwork.Model.ProjectType
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProyectTypesInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class ProyectTypePicker : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var listview:ListView? = null
    var projectTypeAdapter:ProjectTypeAdapter? = null
    var relativeLayout:RelativeLayout? = null
    var progressBar:ProgressBar? = null

    override fun attachBaseContext(base: Context) {
        // Passes the base context through LocaleHelper first, so the toolbar title and toast texts
        // come from the locale that helper picks.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proyect_type_picker)
    }

    override fun onResume() {
        super.onResume()

        // Must be assigned before descargar, which dereferences it with !!.
        relativeLayout = findViewById(R.id.a_project_type_picker_rl)
        descargar()

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_tipos_de_proyecto)
        this.setSupportActionBar(toolbar)


    }

    // Shows a loading spinner and fetches the project types from the API
    private fun descargar() {
        // The spinner is built in code, sized 100 by 100 pixels and centered in the overlay by the
        // CENTER_IN_PARENT rule.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE
        APIClient(application).fetchProjectTypes(
            object :ProyectTypesInterface{
                override fun onFetched(
                    response: Response<ProjectType.RootArray>?,
                    t: Throwable?
                ) {

                    // Branches are tested in order while the throwable is null. 200 loads the
                    // list, 403 and 409 show their toasts, and 402 only hides the overlay. Any
                    // other code, or any thrown error, shows the connection error toast and hides
                    // the overlay; for example, a 500 response falls through to the else.
                    if(t == null && response!!.code() == 200){
                        cargarLista(response.body())
                    } else if(t == null && response!!.code() == 403) {
                        Toast.makeText(this@ProyectTypePicker, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility= View.GONE
                    } else if(t == null && response!!.code() == 402) {
                        relativeLayout!!.visibility= View.GONE
                    } else if(t == null && response!!.code() == 409) {
                        Toast.makeText(this@ProyectTypePicker, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                    } else if(t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {

                    } else {
                        Toast.makeText(this@ProyectTypePicker, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility= View.GONE
                    }

                }

            }
        )

    }

    private fun cargarLista(body: ProjectType.RootArray?) {

        listview = findViewById<View>(R.id.a_project_type_picker_lv) as ListView
        // ListView shows this view in place of the list when the adapter has no items.
        listview!!.emptyView = findViewById<View>(R.id.a_project_type_picker_vs)
        // body!! assumes that a 200 response always carries a body.
        projectTypeAdapter = ProjectTypeAdapter(application, R.layout.list_item_project_type, body!!.data)
        listview!!.adapter = projectTypeAdapter
        relativeLayout!!.visibility= View.GONE


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_project_picker, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The done item finishes the activity and reports the event as handled; any other item
            // goes to the default handling.
            R.id.menu_project_picker_hecho -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
