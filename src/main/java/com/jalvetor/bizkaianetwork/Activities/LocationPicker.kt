/*
 * Lets the user pick one location from a grouped list downloaded from the server and stores it in
 * Globals.locationPicker. onResume calls descargar, which overlays a centred progress bar and
 * requests the grouped locations, and then sets the toolbar title. On HTTP 200 cargarLista
 * flattens the groups into one list with a title row before each group and shows it; other
 * outcomes show a toast and hide the overlay. Tapping a row whose id is not null saves that
 * Location and closes the activity.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Adapters.LocationsAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.GroupedLocation
import com.jalvetor.bizkaianetwork.Model.Location
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.GroupedLocationsInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class LocationPicker : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var listview: ListView? = null
    var relativeLayout: RelativeLayout? = null;
    var progressBar: ProgressBar? = null;
    var locationsAdapter: LocationsAdapter? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
    }

    override fun onResume() {
        super.onResume()


        relativeLayout = findViewById(R.id.a_location_picker_rl)


        // Called on every resume, so each return adds another progress bar and repeats the
        // download; the toolbar is set up while the request is still pending.
        descargar()

        toolbar = findViewById(R.id.tool_bar);
        toolbar!!.setTitle(resources.getString(R.string.t_localizacion));
        setSupportActionBar(toolbar);

    }

    private fun descargar() {
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)

        relativeLayout!!.addView(progressBar, params);
        relativeLayout!!.setVisibility(View.VISIBLE)
        progressBar!!.setVisibility(View.VISIBLE)


        APIClient(this.application).fetchGroupedLocations(object : GroupedLocationsInterface {
            override fun onFetched(t: Response<GroupedLocation.RootArray>?, error: Throwable?) {
                // Outcomes are: 200 loads the list, 403 shows the invalid credentials toast, and
                // 409 the update required toast. Any other code, 402 included, or any error falls
                // through to the connection error toast.
                if (error != null || t!!.code() != 200) {
                    if (error != null || t!!.code() != 403)
                    {
                        if (error != null || t!!.code() != 409)
                        {
                            if (error != null || t!!.code() != 403 || t!!.code() != 200 || t!!.code() != 402 || t!!.code() != 409)
                            {
                                Toast.makeText(this@LocationPicker, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                                relativeLayout!!.setVisibility(View.GONE)
                            }
                        }else
                        {
                            Toast.makeText(this@LocationPicker,resources.getString(R.string.actualizacionnecesaria),Toast.LENGTH_LONG).show()
                            relativeLayout!!.setVisibility(View.GONE)
                        }
                    } else {
                        Toast.makeText(this@LocationPicker, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        relativeLayout!!.setVisibility(View.GONE)
                    }
                } else {
                    cargarLista(t!!.body()!!)
                }
            }
        })
    }

    private fun cargarLista(body: GroupedLocation.RootArray) {

        var list = ArrayList<Location>()

        // For example, group A with two locations and group B with one give five rows: title A,
        // its two locations, title B, then its location. Each group's locations must be non-null.
        for (group in body.data) {

            // Title row, built with a null first argument and the group's section_title.
            list.add(Location(null, group.section_title))
            list.addAll(group.locations!!)
        }



        listview = findViewById(R.id.a_location_picker_lv)
        listview!!.setEmptyView(findViewById(R.id.a_location_picker_vs))
        locationsAdapter = LocationsAdapter(this.application, R.layout.list_item_location, list)
        listview!!.setAdapter(locationsAdapter)
        listview!!.setOnItemClickListener(){ parent, view, position, id ->

            var location = parent.adapter.getItem(position) as Location


            // Rows with a null id do nothing, so the activity stays open until a row with an id is
            // tapped.
            if(location.id != null)
            {
                Globals.locationPicker = location
                finish()

            }

        }



        // Hidden only after the adapter and click listener are set, so the overlay covers the list
        // while it is being built.
        relativeLayout!!.setVisibility(View.GONE)


    }


}
