/*
 * Lets the user pick needs from a server list grouped into sections, then stores the picks in a
 * shared global list. onResume reads the "need" and "isResource" extras, chooses the ecosystem and
 * resource-type ids, and starts descargar. Its callback passes the body to cargarLista, which
 * flattens the sections into needs_descargados and binds it to the list. On accept, each position
 * in Globals.needsTemp is looked up in that flattened list. The copied needs go to
 * Globals.needsQueOfrece or Globals.needsQueNecesita, chosen by tipo. Globals.usuario with
 * ecosystem_data must be set before resume, and Globals.recurso as well when isResource is true.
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
import com.jalvetor.bizkaianetwork.Adapters.NeedsSeleccionCheckAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.GroupedNeed
import com.jalvetor.bizkaianetwork.Model.Need
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.GroupedNeedsInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import retrofit2.Response

class NeedsPicker : AppCompatActivity() {
    var toolbar: Toolbar? = null
    var listview: ListView? = null
    /**
     * Flattened list with section header entries mixed in with categories; accept reads it by
     * position, so header entries take up indices too.
     */
    var needs_descargados: ArrayList<Need> = ArrayList<Need>()
    var needsSeleccionCheckAdapter: NeedsSeleccionCheckAdapter? = null
    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null
    var ecosystem_id: String? = null
    var resourceType_id: String? = null
    var isResource : Boolean? = null
    /**
     * Value of the "need" extra; onOptionsItemSelected matches it against "queofrece",
     * "quenecesita" and "signup" to pick the target global list.
     */
    var tipo: String? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_needs_picker)
    }


    override fun onResume() {
        super.onResume()
        relativeLayout=findViewById(R.id.a_needs_picker_rl)
        tipo = intent.getStringExtra("need")
        // A missing extra reads as false, which takes the "idea" branch below.
        isResource = intent.getBooleanExtra("isResource",false)
        if (isResource == true){
            ecosystem_id = Globals.usuario!!.ecosystem_data!!.id
            resourceType_id =Globals.recurso!!.type_data!!.id
        }
        else{
            ecosystem_id = Globals.usuario!!.ecosystem_data!!.id
            resourceType_id = "idea"
        }
        descargar()
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.t_busca_necesita)
        setSupportActionBar(toolbar)
    }

    /**
     * Adds a large spinner centred in relativeLayout and shows it, then requests the grouped
     * needs. The overlay is hidden again after a successful load and on 403, 402 and unhandled
     * codes or failures.
     */
    private fun descargar() {
        progressBar = ProgressBar(this@NeedsPicker, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)

        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val api = APIClient(application)
        api.fetchGroupedNeeds(ecosystem_id,resourceType_id, object : GroupedNeedsInterface {
            override fun onFetched(response: Response<GroupedNeed.RootArray>?, t: Throwable?) {
                // A null Throwable means a response arrived, so response is asserted non-null; the
                // body is also asserted non-null for 200.
                if (t == null && response!!.code() == 200) {
                    cargarLista(response.body()!!)
                } else if (t == null && response!!.code() == 403) {
                    Toast.makeText(this@NeedsPicker,resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                } else if (t == null && response!!.code() == 402) {
                    // 402 hides the loading overlay without showing any message.
                    relativeLayout!!.visibility = View.GONE
                } else if (t == null && response!!.code() == 409) {
                    // 409 shows the update-required message.
                    Toast.makeText(this@NeedsPicker, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if (t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                } else {
                    // Any other status code, or a non-null Throwable, shows the connection error
                    // and hides the overlay.
                    Toast.makeText(this@NeedsPicker, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            }
        })
    }

    private fun cargarLista(body: GroupedNeed.RootArray) {
        // Each section adds a header entry followed by its categories
        needs_descargados.clear()
        for (data in body.data) {
            // A Need built with two nulls and only a title set is the section header entry.
            val need = Need(null, null)
            need.title = data.section_title
            needs_descargados.add(need)
            // Example: sections with 2 and 3 categories give 7 entries, with headers at positions
            // 0 and 3 and categories at 1–2 and 4–6.
            needs_descargados.addAll(data.categories!!)
        }
        listview = findViewById<View>(R.id.a_needs_picker_lv) as ListView
        // The empty view shows when the flattened list has no entries, for example when body.data
        // is empty.
        listview!!.setEmptyView(findViewById(R.id.a_needs_picker_vs))
        // The adapter gets this same list instance, so accept indexes exactly what is on screen.
        needsSeleccionCheckAdapter = NeedsSeleccionCheckAdapter(application, R.layout.list_item_need_seleccion_check, needs_descargados)
        listview!!.adapter = needsSeleccionCheckAdapter
        relativeLayout!!.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_needs_picker, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_needs_picker_aceptar -> {
                // Example: if needsTemp holds 1 and 4, the entries at positions 1 and 4 of
                // needs_descargados are copied in that order.
                if (tipo == "queofrece") {
                    Globals.needsQueOfrece = ArrayList()
                    for (needtemp in Globals.needsTemp!!) {
                        Globals.needsQueOfrece!!.add(needs_descargados[needtemp])
                    }
                    finish()

                }
                if (tipo == "quenecesita") {
                    Globals.needsQueNecesita = ArrayList()
                    for (needtemp in Globals.needsTemp!!) {
                        Globals.needsQueNecesita!!.add(needs_descargados[needtemp])
                    }
                    finish()
                }
                // "signup" writes to the same global list as "quenecesita".
                if (tipo == "signup") {
                    Globals.needsQueNecesita = ArrayList()
                    for (needtemp in Globals.needsTemp!!) {
                        Globals.needsQueNecesita!!.add(needs_descargados[needtemp])
                    }
                    finish()
                }

                // The accept item is consumed even when tipo matches none of the three values, and
                // in that case the activity stays open.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
