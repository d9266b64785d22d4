/*
 * Loads the full interest list each time the activity resumes, shows it as checkable rows, and
 * sends the checked ones for the current user when the done menu item is tapped. Each request
 * first shows a centred spinner in the overlay layout, and most outcomes hide it again. The
 * selection is kept in Globals.interestsTemp as row positions, which are looked up in
 * interests_descargados, so both must come from the same download. After a successful save, the
 * server's list replaces Globals.userInterests and the activity closes.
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

import com.jalvetor.bizkaianetwork.Adapters.InteresesSeleccionCheckAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.Interest.RootArray
import com.jalvetor.bizkaianetwork.ModelPost.EditInterestPost
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.InterestsInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class EditarIntereses : AppCompatActivity() {

    /**
     * Stays null until the first successful download, which is how the done handler tells that
     * there is nothing to save yet.
     */
    var interesesSeleccionCheckAdapter: InteresesSeleccionCheckAdapter? = null
    var listview: ListView? = null
    /**
     * Holds the last downloaded list, and the stored positions index into it: position 2 picks the
     * third interest.
     */
    var interests_descargados: ArrayList<Interest> = ArrayList()

    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editar_intereses)
        // Starts with an empty selection, so positions left over from earlier use of
        // Globals.interestsTemp are not sent.
        Globals.interestsTemp = ArrayList()
    }

    var toolbar: Toolbar? = null
    /**
     * The views are looked up and descargar runs on every resume, so coming back to the activity
     * downloads the list again.
     */
    override fun onResume() {
        super.onResume()

        relativeLayout = findViewById(R.id.a_editar_intereses_rl)

        this.toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_intereses)
        setSupportActionBar(toolbar)

        descargar()
    }

    private fun descargar() {
        // Builds a 100 by 100 spinner, centres it in the overlay layout and makes both visible
        // until the callback decides what to hide.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)

        val relativeParams = RelativeLayout.LayoutParams(100, 100)
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, relativeParams)
        relativeLayout!!.visibility = View.VISIBLE

        progressBar!!.visibility = View.VISIBLE
        val apiClient = APIClient(application)

        apiClient.fetchInterests(object : InterestsInterface {
            override fun onFetched(response: Response<RootArray>?, throwable: Throwable?) {
                // A null throwable is taken to mean a response is present, which the !! enforces.
                // A 200 fills the list. A 403 warns about invalid credentials and hides the
                // overlay. A 402 hides the overlay without a message. A 409 asks for an update and
                // leaves the overlay visible.
                if (throwable == null && response!!.code() == 200) {
                    cargarLista(response.body())
                } else if (throwable == null && response!!.code() == 403) {
                    Toast.makeText(this@EditarIntereses, this@EditarIntereses.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                } else if(throwable == null && response!!.code() == 402) {
                    relativeLayout!!.visibility = View.GONE
                } else if (throwable == null && response!!.code() == 409) {
                    Toast.makeText(this@EditarIntereses, this@EditarIntereses.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if (throwable != null || response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409) {
                    Toast.makeText(this@EditarIntereses, this@EditarIntereses.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            }
        })
    }


    private fun cargarLista(request: RootArray?) {
        // Replaces the kept list so that later position lookups match the rows the adapter shows.
        interests_descargados = request!!.data
        listview = findViewById<View>(R.id.a_editar_intereses_lv) as ListView
        // The ListView shows this view instead of rows when the adapter holds no items.
        listview!!.emptyView = findViewById(R.id.a_editar_intereses_vs)

        // The adapter below adds the positions of the interests the user already has, once.
        Globals.interestsTemp = ArrayList()

        // The adapter gets the same list object as interests_descargados, so its row positions
        // line up with the lookups made on save.
        interesesSeleccionCheckAdapter = InteresesSeleccionCheckAdapter(application, R.layout.list_item_intereses_check, request.data)
        listview!!.adapter = interesesSeleccionCheckAdapter
        relativeLayout!!.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editar_intereses, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Until the interests have arrived there is nothing to save, so done does nothing.
        if (item.itemId == R.id.menu_editar_intereses_hecho && interesesSeleccionCheckAdapter != null) {
            progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge)

            val relativeParams = RelativeLayout.LayoutParams(100, 100)
            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            relativeLayout!!.addView(progressBar, relativeParams)
            relativeLayout!!.visibility = View.VISIBLE
            progressBar!!.visibility = View.VISIBLE

            // Starts with null data, and the data is set once the selected interests are collected
            // below.
            val editInterestPost = EditInterestPost(null)
            val interesesSelec=ArrayList<Interest>()
            // Turns each stored position into its Interest in the order they were stored. A
            // repeated position adds the same interest twice, and a position past the end of the
            // list throws.
            for (posicion in Globals.interestsTemp!!) {
                interesesSelec.add(interests_descargados[posicion!!])
            }

            editInterestPost.data = interesesSelec

            val apiClient = APIClient(application)
            // Requires Globals.usuario to be set, because its id identifies whose interests are
            // replaced.
            apiClient.editUserInterests(Globals.usuario!!.id, editInterestPost, object : InterestsInterface {

                override fun onFetched(response: Response<RootArray>?, throwable: Throwable?) {
                    if (throwable == null && response!!.code() == 200) {
                        Toast.makeText(this@EditarIntereses, this@EditarIntereses.resources.getString(R.string.datos_actualizados),
                                Toast.LENGTH_SHORT).show()
                        // Stores the interests the server returns, not the local selection, before
                        // closing.
                        Globals.userInterests = response.body()!!.data
                        finish()
                    } else if (throwable == null && response!!.code() == 403) {
                        Toast.makeText(this@EditarIntereses, this@EditarIntereses.resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                    } else if(throwable == null && response!!.code() == 402) {
                        relativeLayout!!.visibility = View.GONE
                    } else if (throwable == null && response!!.code() == 409) {
                        // As with loading, a 409 leaves the overlay and spinner visible.
                        Toast.makeText(this@EditarIntereses, this@EditarIntereses.resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                    } else if (throwable != null || response!!.code() != 403 && response.code() != 200 && response.code() != 402 && response.code() != 409) {
                        Toast.makeText(this@EditarIntereses, this@EditarIntereses.resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                        relativeLayout!!.visibility = View.GONE
                    }
                }
            })
            // Consumes the menu event right away, because the save result arrives later through
            // the callback.
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }
}
