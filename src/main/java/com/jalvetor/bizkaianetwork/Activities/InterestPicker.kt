/*
 * Lets the user pick interests from a list downloaded from the server and hands the choice back
 * through Globals. onCreate clears Globals.interestsTemp, and onResume sets up the toolbar and
 * calls descargar. descargar shows a centred progress bar and requests the interests; on HTTP 200
 * cargarLista fills the list view, and otherwise a toast reports the outcome. When the done menu
 * item is tapped, the positions held in Globals.interestsTemp are turned into Interest objects in
 * Globals.interestsArray and the activity finishes.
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

import com.jalvetor.bizkaianetwork.Adapters.InteresesPickerSeleccionCheckAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.InterestsInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class InterestPicker : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var interesesSeleccionCheckAdapter: InteresesPickerSeleccionCheckAdapter? = null;
    var listview: ListView? = null
    var relativeLayout: RelativeLayout? = null;
    var progressBar: ProgressBar? = null;
    /**
     * Holds the same list that is given to the adapter, so the positions stored in
     * Globals.interestsTemp index straight into it.
     */
    var interests_descargados: ArrayList<Interest> = ArrayList()



    /**
     * Resources such as the toolbar title and toast texts are resolved through the context
     * returned by LocaleHelper.onAttach.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest_picker);

        // Each new picker starts with no chosen positions; onOptionsItemSelected later reads this
        // list with !!, so it must be set here first.
        Globals.interestsTemp = ArrayList<Int>()

    }

    override fun onResume() {
        super.onResume()

        relativeLayout = findViewById(R.id.a_interest_picker_rl)


        toolbar = findViewById(R.id.tool_bar);
        toolbar!!.setTitle(resources.getString(R.string.t_intereses));
        setSupportActionBar(toolbar);


        // Runs on every resume, so coming back to the activity adds another progress bar to the
        // layout and downloads the interests again.
        descargar()

    }

    private fun descargar() {
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        // The progress bar is 100 by 100 pixels, centred in the overlay layout, and the overlay is
        // hidden again when the request ends.
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)

        relativeLayout!!.addView(progressBar, params);
        relativeLayout!!.setVisibility(View.VISIBLE)
        progressBar!!.setVisibility(View.VISIBLE)



        APIClient(this.application).fetchInterests(object : InterestsInterface {
            override fun onFetched(t: Response<Interest.RootArray>?, error: Throwable?) {
                // The nested checks map the outcome as follows: an error or an unlisted code shows
                // the connection error toast, 403 the invalid credentials toast, 402 only hides
                // the overlay, 409 the update required toast, and 200 loads the list. A 500, for
                // example, passes all four outer tests and reaches the innermost branch. When
                // error is set, t is never dereferenced because || short-circuits.
                if (error != null || t!!.code() != 200) {
                    if (error != null || t!!.code() != 403) {
                        if (error != null || t!!.code() != 402) {
                            if (error !=null || t!!.code() !=409){
                                if (error != null || t!!.code() != 403 && t!!.code() != 200 && t!!.code() != 402 && t!!.code() != 409) {
                                    Toast.makeText(this@InterestPicker, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                    relativeLayout!!.setVisibility(View.GONE)
                                }
                            }else {
                                Toast.makeText(this@InterestPicker,resources.getString(R.string.actualizacionnecesaria),Toast.LENGTH_LONG).show()
                                relativeLayout!!.setVisibility(View.GONE)
                            }
                        } else {
                            relativeLayout!!.setVisibility(View.GONE)
                        }
                    } else {
                        Toast.makeText(this@InterestPicker, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.setVisibility(View.GONE)
                    }
                } else {
                    // On 200 both the response and its body are taken as non-null.
                    cargarLista(t!!.body()!!)
                }
            }
        })
    }

    private fun cargarLista(body: Interest.RootArray) {

        // Keeps the downloaded items so that a chosen position can be mapped back to its Interest.
        interests_descargados = body.data as ArrayList<Interest>

        listview = findViewById(R.id.a_interest_picker_lv)
        // When the adapter has no rows, this view is shown in place of the list.
        listview!!.setEmptyView(findViewById(R.id.a_interest_picker_vs))
        interesesSeleccionCheckAdapter = InteresesPickerSeleccionCheckAdapter(this.application, R.layout.list_item_intereses_check, body.data)
        listview!!.setAdapter(interesesSeleccionCheckAdapter)

        relativeLayout!!.setVisibility(View.GONE)


    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editar_intereses, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.getItemId() == R.id.menu_editar_intereses_hecho) {
            // The result is rebuilt from scratch each time, in the order of the stored positions.
            // For example, positions [2, 0] give the third and then the first downloaded interest.
            // Every position must be within interests_descargados.
            Globals.interestsArray = ArrayList<Interest>()
            for (integer in Globals.interestsTemp!!) {
                Globals.interestsArray!!.add(interests_descargados[integer]
                )
            }
            finish()


            return true;
        } else {
            return super.onOptionsItemSelected(item)
        }

    }
}
