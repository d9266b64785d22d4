/*
 * Shows the users from Globals.usuarioPickerArrayList in a list, lets the user narrow it with a
 * search action in the toolbar, and stores the tapped user in Globals.usuarioPicker before
 * closing. The list, adapter and click listener are built in onResume rather than onCreate, so
 * each return to the screen rebuilds the adapter from the current shared list. The search
 * listeners in onCreateOptionsMenu use usuariosAdapter with !!, so they rely on onResume having
 * created it before any query arrives. The choice is handed back only through Globals, not through
 * an activity result.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Adapters.UsuariosAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.R
import retrofit2.Call

class UserPickerLocal : AppCompatActivity() {
    //region Variables
    var toolbar: Toolbar? = null
    var tipo: String? = null
    var relativeLayout: RelativeLayout? = null
    var listview: ListView? = null
    var usuariosAdapter: UsuariosAdapter? = null
    var progressBar: ProgressBar? = null
    var searchView: SearchView? = null
    var item_search : MenuItem? = null
    var call: Call<Usuario.RootArray>? = null
    //endregion

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_picker_local)

        relativeLayout = findViewById(R.id.a_user_picker_local_rl)
    }

    override fun onResume() {
        super.onResume()

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(resources.getString(R.string.t_usuarios))
        setSupportActionBar(toolbar)

        listview = findViewById<View>(R.id.a_user_picker_local_lv) as ListView
        // The placeholder view is shown in place of the list whenever the adapter has no items,
        // for example when the shared list is empty.
        listview?.emptyView = findViewById(R.id.a_user_picker_local_vs)

        // The !! throws if the shared list was never filled, so Globals.usuarioPickerArrayList
        // must be set before this screen is opened.
        val usuarioPickerArrayList = Globals.usuarioPickerArrayList!!
        usuariosAdapter = UsuariosAdapter(
            applicationContext, R.layout.list_item_usuario, usuarioPickerArrayList
        )

        listview!!.adapter = usuariosAdapter

        listview!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, _, position, _ ->
                val usuario = parent.adapter.getItem(position) as Usuario

                //Guarda el usuario elegido en Globals
                Globals.usuarioPicker = usuario

                // Closing right after the pick returns to the previous screen, which can then read
                // Globals.usuarioPicker.
                finish()
            }
    }
    //endregion

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Clearing first keeps the inflated items from being added twice if the menu is created
        // again.
        menu.clear()
        menuInflater.inflate(R.menu.menu_picker_usuarios, menu)
        item_search = menu.findItem(R.id.picker_usuarios_action_filter_search)

        searchView = menu.findItem(R.id.picker_usuarios_action_filter_search).actionView as SearchView

        searchView!!.isSubmitButtonEnabled = true

        // Both callbacks return true so the search field is allowed to expand and collapse.
        item_search!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                return true
            }
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                return true
            }
        })

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {

                // On submit, an empty query removes the ListView's text filter, and a query of
                // three or more characters filters the adapter; for example "ab" changes nothing
                // while "abc" filters.
                if (query.isEmpty()) {
                    listview!!.clearTextFilter()
                } else if (query.length >= 3) {
                    usuariosAdapter!!.filter.filter(query)
                }

                // Returning false leaves the default submit handling to the SearchView.
                return false
            }

            // Every change, including an empty or one-letter text, re-filters the adapter with the
            // full current text, so the list follows the typing live.
            override fun onQueryTextChange(newText: String): Boolean {
                // this is your adapter that will be filtered
                usuariosAdapter!!.filter.filter(newText)
                // when the user types 3 or more characters in the search box
                if (newText.length >= 3){
                    usuariosAdapter?.filter?.filter(newText)
                }
                return false
            }

        })

        return super.onCreateOptionsMenu(menu)
    }
}
