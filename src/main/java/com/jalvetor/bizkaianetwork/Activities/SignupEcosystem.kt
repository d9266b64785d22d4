/*
 * Lists ecosystems fetched from the server and passes the one tapped to Signup. Each resume hooks
 * the views, and descargarEcosistemas then shows a progress overlay and calls
 * APIClient.fetchEcosistemasRegistro. A 200 reply goes to cargarLista, which fills the ListView
 * through EcosistemasRegistroAdapter, hides the overlay and sets the item click handler. Other
 * codes show a message or hide the overlay. A tap sends the ecosystem's id and legal_url as the
 * ecosystem_id and ecosystem_legal extras that Signup reads, then finishes this screen.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.jalvetor.bizkaianetwork.Adapters.EcosistemasRegistroAdapter
import com.jalvetor.bizkaianetwork.Model.Ecosystem
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.EcosystemsInterface
import com.jalvetor.bizkaianetwork.R

import retrofit2.Response

/**
 * Views are looked up in onResume rather than onCreate, and the download runs there too, so every
 * return to this screen fetches the list again.
 */
class SignupEcosystem : AppCompatActivity() {

    //region Properties ---------------------------------------------------------------------------

        //UI Elements
        var relativeLayout:RelativeLayout?                                                         = null
        /**
         * Replaced on each download; the earlier instance is removed from the overlay before the
         * new one is added.
         */
        var progressBar:ProgressBar?                                                               =null
        var listView:ListView?                                                                     =null
        //Adapters
        var ecosistemasAdapter:EcosistemasRegistroAdapter?                                         =null

    //endregion
    //region Inherited Methods --------------------------------------------------------------------

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_ecosystem)
    }

    override fun onResume() {
        super.onResume()
        //Hook UI Elements
        relativeLayout                   = findViewById<RelativeLayout>(R.id.a_signup_ecosystem_rl)
        //Events
        findViewById<TextView>(R.id.a_signup_ecosystem_aviso_tv).setOnClickListener {
            // Opens a single fixed legal page, because no ecosystem has been chosen yet on this
            // screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal")))
        }

        listView                                                                                   =findViewById<ListView>(R.id.a_signup_ecosystem_lv)
        // Runs on every resume, so the list is downloaded again each time the screen comes back to
        // the foreground.
        descargarEcosistemas()
    }

    //endregion
    //region My Methods ---------------------------------------------------------------------------

    private fun descargarEcosistemas() {
        //Progress Bar: the one an earlier resume added is taken out first
        relativeLayout!!.removeView(progressBar)
        progressBar = ProgressBar(this,null,android.R.attr.progressBarStyleLarge)
        // Sizes are in pixels: a 100 by 100 bar, centred by the rule below.
        val params:RelativeLayout.LayoutParams                                                     =RelativeLayout.LayoutParams(100,100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!                                                                           .addView(progressBar,params)
        relativeLayout!!                                                                           .visibility = View.VISIBLE
        progressBar!!                                                                              .visibility = View.VISIBLE
        //Call
        val apiClient:APIClient                                                                    =APIClient(this.application)
        apiClient.fetchEcosistemasRegistro(object:EcosystemsInterface {
            override fun onFetched(response:Response<Ecosystem.RootArray>?, error:Throwable?) {
                // The first matching branch wins; a non-null error goes straight to else, because
                // && short-circuits before response is read.
                when {
                    // Only a 200 reply builds the list; the overlay stays visible until
                    // cargarLista hides it.
                    error == null && response!!.code() == 200                                      -> { cargarLista(response.body()) }
                    // 403 shows the invalid-credentials message and hides the overlay.
                    error == null && response!!.code() == 403                                      -> {
                        Toast.makeText(this@SignupEcosystem,resources.getString(R.string.credenciales_no_validas),Toast.LENGTH_LONG).show()
                        relativeLayout!!                                                           .visibility = View.GONE
                    }
                    // 402 hides the overlay and shows no message.
                    error == null && response!!.code() == 402                                      -> {
                        relativeLayout!!                                                           .visibility = View.GONE
                    }
                    // 409 shows the update-needed message and leaves the overlay visible.
                    error == null && response!!.code() == 409                                      -> {
                        Toast.makeText(this@SignupEcosystem,resources.getString(R.string.actualizacionnecesaria),
                                Toast.LENGTH_LONG).show()
                    }
                    error == null && response!!.code() == 403 &&
                            response.code() == 200 && response.code() == 402
                            && response.code() == 409                                              -> {}
                    else                                                                           -> {
                        // Transport errors and any unmatched code, such as 500, end here.
                        Toast.makeText(this@SignupEcosystem,resources.getString(R.string.errorconexion),Toast.LENGTH_LONG).show()
                        relativeLayout!!                                                           .visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * body!! expects a 200 reply to carry a body; its data list becomes the adapter's rows in the
     * same order.
     */
    private fun cargarLista(body: Ecosystem.RootArray?) {
        //Load List
        val modelos:ArrayList<Ecosystem>                                                           =body!!.data
        ecosistemasAdapter                                                                         =EcosistemasRegistroAdapter(application,R.layout.list_item_ecosistema_registro,
        modelos)
        // Each call sets a new adapter, so after a reload only the latest download is shown.
        listView!!                                                                                 .adapter = ecosistemasAdapter
        //Hide Progress Bar
        relativeLayout!!                                                                           .visibility = View.GONE
        //Events
        listView!!.onItemClickListener                                                             =AdapterView.OnItemClickListener { parent, view, i, l ->
            val clickedItem:Ecosystem                                                              =parent.adapter.getItem(i) as Ecosystem
            //Open Signup for the chosen ecosystem
            val intent:Intent                                                                      = Intent(applicationContext, Signup::class.java)
            // SINGLE_TOP reuses Signup if it is already on top, and finish removes this list, so
            // Back from Signup does not return here.
            intent.flags                                                                           = Intent.FLAG_ACTIVITY_SINGLE_TOP
            // These two extras are the ecosystem_id and ecosystem_legal values that Signup reads
            // in onResume and in its legal link.
            intent.putExtra("ecosystem_id",clickedItem.id)
            intent.putExtra("ecosystem_legal",clickedItem.legal_url)
            startActivity(intent)
            finish()
        }
    }

    //endregion
}
