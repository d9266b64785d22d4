/*
 * Fetches the relationship types from the server and lists them. Tapping one stores it in
 * Globals.relationshipPicker and closes the screen. onCreate sets up the list and its empty view,
 * then starts the fetch in descargarRelaciones. The callback installs a RelationshipAdapter on
 * success, or leaves the list empty and may show a toast, depending on the reply.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Adapters.RelationshipAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Relationship
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.RelationshipInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

import retrofit2.Response

class RelationshipPicker : AppCompatActivity() {

    //-------- clases ----------------------------------------------------------------------//
    var toolbar: Toolbar? = null
    var listview: ListView? = null
    var relationshipAdapter: RelationshipAdapter? = null

    /**
     * Resources for this screen are read through the context LocaleHelper returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relationship_picker)

        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(resources.getString(R.string.t_relacion))
        setSupportActionBar(toolbar)

        listview = findViewById<View>(R.id.a_relationship_picker_lv) as ListView
        // The empty view stays visible until a successful fetch installs an adapter, and it
        // remains visible when the fetch fails.
        listview!!.emptyView = findViewById(R.id.a_relationship_picker_vs)
        // The choice travels back only through Globals.relationshipPicker; no result is set on an
        // intent.
        listview!!.setOnItemClickListener { parent, view, position, id ->
            val item = parent.adapter.getItem(position) as Relationship
            Globals.relationshipPicker = item
            finish()
        }
        descargarRelaciones()
    }

    private fun descargarRelaciones() {
        val apiClient = APIClient(applicationContext)
        apiClient.fetchRelationships(object : RelationshipInterface {
            // Codes are checked in order: 200 fills the list from the body's data, 403 and 409
            // show their toasts, and 402 returns silently. Any other code shows the connection
            // error. When t is non-null nothing is shown, because every branch, including the
            // last, requires t == null.
            override fun onFetched(response: Response<Relationship.RootArray>?, t: Throwable?) {
                if (t == null) {
                    if (response!!.code() == 200) {
                        // Each row is built by RelationshipAdapter from the list_item_relationship
                        // layout.
                        relationshipAdapter = RelationshipAdapter(this@RelationshipPicker,R.layout.list_item_relationship,response.body()!!.data)
                        listview!!.adapter = relationshipAdapter
                        return
                    }
                }

                if (t == null) {
                    if (response!!.code() == 403) {
                        listview!!.emptyView = findViewById(R.id.a_relationship_picker_vs)
                        Toast.makeText(applicationContext, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                        return
                    }
                }

                if (t == null) {
                    if (response!!.code() == 402) {
                        return
                    }
                }

                if (t == null) {
                    if (response!!.code() == 409) {
                        Toast.makeText(applicationContext, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                        return
                    }
                }

                if (t == null) {
                    if (response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409) {
                        return
                    }
                }

                if (t==null) {
                    listview!!.emptyView = findViewById(R.id.a_relationship_picker_vs)
                    Toast.makeText(applicationContext, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
