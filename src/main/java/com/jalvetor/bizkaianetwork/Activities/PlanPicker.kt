/*
 * Lets the user pick a plan from a list fetched from the server, stores the chosen Plan in
 * Globals.planPicker and closes. Each onResume finds the overlay layout, starts the download
 * through APIClient.fetchPlans and sets up the toolbar. The PlansInterface callback sends a 200
 * reply to cargarLista, which fills the ListView through a PlansAdapter and hides the overlay.
 * Other status codes show a toast, hide the overlay, or both.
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
import com.jalvetor.bizkaianetwork.Adapters.PlansAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Plan
import com.jalvetor.bizkaianetwork.Model.Plan.RootArray
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.PlansInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class PlanPicker : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var progressBar: ProgressBar? = null

    var relativeLayout: RelativeLayout? = null
    var listview: ListView? = null
    var plansAdapter: PlansAdapter? = null

    /**
     * Wraps the base context with LocaleHelper, so the resource strings used for the title and
     * toasts come from the locale it selects.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_picker)

    }

    override fun onResume() {
        super.onResume()

        // This must be assigned before descargar runs, because descargar adds the spinner to this
        // layout with !!.
        relativeLayout = findViewById(R.id.a_plan_picker_rl)

        // This runs on every resume, so coming back to this screen downloads the list again.
        descargar()

        toolbar = findViewById(R.id.tool_bar)
        toolbar!!.title = resources.getString(R.string.t_planes)
        setSupportActionBar(toolbar)
    }

    // Descarga los planes mostrando un indicador de carga y los carga en la lista
    private fun descargar() {
        progressBar = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleLarge
        )

        // The spinner has a fixed size of 100 by 100 pixels and is centred in the overlay.
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val plansInterface = object : PlansInterface {
            override fun onFetched(response: Response<RootArray>?, error: Throwable?) {
                // The error check comes first, so response!! is only dereferenced when the call
                // produced no throwable.
                if (error == null && response!!.code() == 200) {
                    cargarLista(response.body())
                }
                else
                    if (error == null && response!!.code() == 403) {
                        Toast.makeText(this@PlanPicker,
                            resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG)
                            .show()
                        relativeLayout!!.visibility = View.GONE
                    }
                    else if (error == null && response!!.code() == 402) {
                        relativeLayout!!.visibility = View.GONE
                    }
                    else if (error == null && response!!.code() == 409) {
                        Toast.makeText(this@PlanPicker,
                            resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG)
                            .show()
                    }
                    else if (!(error == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409)) {
                        // Any other outcome, including a thrown error, lands here: a
                        // connection-error toast is shown and the overlay is hidden.
                        Toast.makeText(this@PlanPicker,
                            resources.getString(R.string.errorconexion), Toast.LENGTH_LONG)
                            .show()
                        relativeLayout!!.visibility = View.GONE
                    }
            }
        }
        APIClient(application).fetchPlans(plansInterface)
    }

    private fun cargarLista(body: RootArray?) {
        listview = findViewById(R.id.a_plan_picker_lv)

        // When the adapter has no items, the view a_plan_picker_vs is shown in place of an empty
        // list.
        listview!!.emptyView = findViewById(R.id.a_plan_picker_vs)

        // Tapping a row stores that Plan in the shared global and finishes, so the selection
        // outlives this activity.
        listview!!.setOnItemClickListener { adapterView, view, i, l ->
            val plan = adapterView.adapter.getItem(i) as Plan
            Globals.planPicker = plan
            finish()
        }

        // body!! relies on a 200 reply always carrying a body.
        plansAdapter = PlansAdapter(application, R.layout.list_item_plan, body!!.data)
        this.listview!!.adapter = this.plansAdapter

        // The overlay is hidden only after the adapter is attached, so the spinner covers the
        // whole load.
        relativeLayout!!.visibility = View.GONE
    }
}
