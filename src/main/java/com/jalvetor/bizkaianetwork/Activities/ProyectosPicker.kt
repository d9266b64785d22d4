/*
 * Lets the user search projects on the server and pick one. From three typed characters on,
 * busqueda asks APIClient for matching projects and puts each successful result in a new
 * ProyectosAdapter on the list. A tap on a project already present in
 * Globals.relatedProjectArrayList only shows a toast. Any other project is stored in
 * Globals.proyectoPicker and the activity finishes, so the screen that started it reads the choice
 * from that global when it resumes.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Adapters.ProyectosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ProjectsInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class ProyectosPicker : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var listview: ListView? = null
    var proyectosAdapter: ProyectosAdapter? = null
    var item_search: MenuItem? = null
    var searchView: SearchView? = null

    /**
     * The base context goes through LocaleHelper.onAttach first, so resource strings such as the
     * toolbar title are looked up through the context it returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proyectos_picker)
    }


    /**
     * Views and the click listener are looked up and bound again on every resume, not only once in
     * onCreate. The title is set before setSupportActionBar hands the toolbar to the action bar.
     */
    override fun onResume() {
        super.onResume()
        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.setTitle(this.resources.getString(R.string.t_proyectos))
        setSupportActionBar(toolbar)

        listview = findViewById(R.id.a_proyectos_picker_lv)
        listview!!.setEmptyView(findViewById(R.id.a_proyectos_picker_vs))
        // Duplicates are found by comparing the tapped Project's id with the id in each entry's
        // project_data; on a match the picker stays open. Globals.relatedProjectArrayList must be
        // non-null here.
        listview!!.setOnItemClickListener { parent, _, position, _ ->
            val proyecto = parent.adapter.getItem(position) as Project

            // comprobar que el proyecto no esta ya seleccionado
            Globals.relatedProjectArrayList!!.forEach { project ->
                if (project.project_data!!.id == proyecto.id) {
                    Toast.makeText(this@ProyectosPicker, this@ProyectosPicker.resources.getString(R.string.proyecto_anadido), Toast.LENGTH_SHORT).show()
                    return@setOnItemClickListener
                }
            }

            // This global is the only channel back to the caller; no result intent is set before
            // finishing.
            Globals.proyectoPicker = proyecto
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Clearing first keeps items from piling up if the menu is built again.
        menu.clear()
        this.menuInflater.inflate(R.menu.menu_picker_proyectos, menu)

        item_search = menu.findItem(R.id.picker_proyectos_action_filter_search)

        searchView = menu.findItem(R.id.picker_proyectos_action_filter_search).actionView as SearchView
        searchView!!.isSubmitButtonEnabled = true
        item_search!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                return true  // Return true to expand action view
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                return true  // Return true to collapse action view
            }
        })
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A submitted query shorter than three characters sends nothing; for example "ab"
                // is ignored and "abc" starts a search. Returning false leaves the submit to the
                // SearchView's own handling.
                if (query.isNotEmpty() && query.length >= 3) {
                    // proceso busqueda
                    busqueda(query)
                }
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // From the third character on, every keystroke starts a new request. Only the
                // response to the query now typed fills the list.
                if (newText.length >= 3) {
                    // proceso busqueda
                    busqueda(newText)
                }
                return false
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    private fun busqueda(query: String) {
        // A fresh APIClient is made for each search, and the callback captures this query for the
        // staleness check below.
        val api = APIClient(applicationContext)
        api.fetchProjects(query, "", 1, 30, object : ProjectsInterface {

            override fun onFetched(response: Response<Project.RootArray?>?, error: Throwable?) {
                // A reply to an older query than the one now in the search box is dropped.
                if (query != searchView!!.query.toString()) return
                // Each success replaces the adapter, so the list shows only the latest response.
                // A failed call shows the connection error and leaves the list as it was.
                if (error == null && response!!.code() == 200) {
                    // A 200 reply must carry a body; its data list becomes the adapter's items.
                    proyectosAdapter = ProyectosAdapter(applicationContext, R.layout.list_item_proyecto, response.body()!!.data)
                    listview!!.adapter = proyectosAdapter
                } else if (error == null && response!!.code() == 403) {
                    // On 403 the current adapter stays, so earlier results remain visible; only
                    // the empty view changes and a credentials toast appears.
                    listview!!.setEmptyView(findViewById(R.id.a_entidades_picker_vs))
                    Toast.makeText(applicationContext, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                } else if (error == null && response!!.code() == 402) {
                    // todo
                } else if (error == null && response!!.code() == 409) {
                    Toast.makeText(applicationContext, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if (error == null && (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409)) {
                } else {
                    listview!!.setEmptyView(findViewById(R.id.a_entidades_picker_vs))
                    Toast.makeText(applicationContext, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }
            }
        })
    }


}
