/*
 * Lets the user pick a resource from a server search and returns the choice through Globals, not
 * through an activity result. Intent extras read in onCreate set the target. With "conversacion"
 * the choice goes into Globals.mensajeTemp. Otherwise it goes into Globals.recursoPicker, unless
 * Globals.relatedResourceArrayList already holds a resource with that id. With "solo_mios" a
 * search runs as soon as the screen resumes. Otherwise results appear only after three or more
 * characters are typed into the search field in the menu. Each busqueda call replaces the list's
 * adapter with the server's results.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Adapters.RecursosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.RecursosInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class EntidadesPicker : AppCompatActivity() {

    var listview: ListView? = null
    var recursosAdapter: RecursosAdapter? = null
    var searchView: SearchView? = null
    var item_search:MenuItem? = null
    /**
     * Taken from the "conversacion" extra and defaulting to false. It decides which Globals field
     * receives the picked resource.
     */
    var desde_conversacion = false
    /**
     * Passed to every fetch. When true, onResume also starts an empty-key search without waiting
     * for typed input.
     */
    var solo_mios = false
    var toolbar: Toolbar? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entidades_picker)
        desde_conversacion = intent.getBooleanExtra("conversacion", false)
        solo_mios = intent.getBooleanExtra("solo_mios", false)

    }

    /**
     * Toolbar, list and listener are set up again on every resume, not once in onCreate. The
     * solo_mios search is therefore repeated each time the screen returns.
     */
    override fun onResume() {
        super.onResume()
        this.toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        this.toolbar!!.title  = resources.getString(R.string.t_entidades)
        setSupportActionBar(toolbar)

        listview = findViewById<View>(R.id.a_entidades_picker_lv) as ListView
        listview!!.emptyView = findViewById(R.id.a_entidades_picker_vs)
        listview!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val recurso = parent.adapter.getItem(position) as Recurso
                if (desde_conversacion) {
                    Globals.mensajeTemp!!.resource_data = recurso
                    finish()
                } else {
                    // Duplicates are found by id. For example, if resource 7 is already related,
                    // picking 7 shows a toast and returns early, so the picker stays open and
                    // recursoPicker keeps its old value.
                    for (relatedResource in Globals.relatedResourceArrayList!!) {
                        if (relatedResource.resource_data!!.id == recurso.id) {
                            Toast.makeText(
                                this,
                                this.resources.getString(R.string.recurso_ya_anadido),
                                Toast.LENGTH_SHORT
                            ).show()
                            return@OnItemClickListener
                        }
                    }
                    Globals.recursoPicker = recurso
                }

                finish()
            }
        if (solo_mios)
            // An empty key is only ever sent from here. Typed queries need at least three
            // characters.
            busqueda("")

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Clearing first keeps the search item from being added twice if the menu is built again.
        menu.clear()
        menuInflater.inflate(R.menu.menu_picker_entidades, menu)
        item_search = menu.findItem(R.id.picker_entidades_action_filter_search)
        searchView = menu.findItem(R.id.picker_entidades_action_filter_search).actionView as SearchView
        searchView!!.isSubmitButtonEnabled = true

        // Returning true from both callbacks lets the search view open and close normally.
        item_search!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return true
            }
        })
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submits shorter than three characters are ignored. For example, "ab" does
                // nothing and "abc" searches. Returning false lets the SearchView carry out its
                // default submit handling.
                if (query.length != 0) {
                    if (query.length >= 3) {
                        busqueda(query)
                    }
                }
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Each change that leaves three or more characters starts a new request, so typing
                // "abcd" sends one for "abc" and another for "abcd".
                if (newText.length >= 3) {
                    busqueda(newText)
                }
                return false
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    private fun busqueda(clave: String) {
        // A new APIClient is made per search, with the application context. The key and solo_mios
        // are the only inputs that vary between calls.
        val apiClient = APIClient(applicationContext)
        apiClient.fetchRecursos(clave, "",
            solo_mios, 1, 20,
            object : RecursosInterface {
                override fun onFetched(
                    response: Response<Recurso.RootArray>?,
                    t: Throwable?
                ) {
                    // Every branch only reads response when t is null. A failure with a throwable
                    // shows the connection error. A 200 with a null body throws.
                    if (t == null && response!!.code() == 200) {
                        // A new adapter is built from each successful page of results, replacing
                        // the old list contents instead of adding to them.
                        recursosAdapter = RecursosAdapter(
                            applicationContext,
                            R.layout.list_item_resource,
                            response.body()!!.data
                        )
                        listview!!.adapter = recursosAdapter
                    } else if (t == null && response!!.code() == 403) {
                        // Any list already on screen stays visible, since the adapter is not
                        // changed. The user gets the invalid-credentials message.
                        listview!!.emptyView = findViewById(R.id.a_entidades_picker_vs)
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.credenciales_no_validas),
                            Toast.LENGTH_LONG
                        ).show()
                    } else if (t == null && response!!.code() == 402) {
                    } else if (t == null && response!!.code() == 409) {
                        // The update-required message is shown with the long toast duration, and
                        // the current list is left as it is.
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.actualizacionnecesaria),
                            Toast.LENGTH_LONG
                        ).show()
                    } else if (t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                    } else {
                        // Any code not handled above, or a failed call, gets the generic
                        // connection-error message.
                        listview!!.emptyView = findViewById(R.id.a_entidades_picker_vs)
                        Toast.makeText(
                            applicationContext,
                            resources.getString(R.string.errorconexion),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }
}
