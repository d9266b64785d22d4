/*
 * Lists the resource types of the user's ecosystem and opens the NuevoRecurso form for the tapped
 * type. The type is passed as a key in the "tipo_recurso" extra. The adapter is rebuilt on every
 * onResume from Globals.usuario's ecosystem_data.resource_types, so that global data must be set
 * before this screen resumes. Tapping an item compares its id against a fixed set of ids. Most ids
 * are passed through unchanged, "tool" and "job" are sent as "other", and an id outside the set
 * starts no activity.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.jalvetor.bizkaianetwork.Adapters.NuevoRecursoPickerAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.EcosystemResource
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

class NuevoRecursoPicker : AppCompatActivity() {
    var listView: ListView? = null
    var nuevoRecursoPickerAdapter: NuevoRecursoPickerAdapter? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nuevo_recurso_picker)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(resources.getString(R.string.selecciona_un_tipo))
    }


    override fun onResume() {
        super.onResume()
        // The list is built in onResume rather than onCreate, so it is rebuilt from the current
        // global resource types each time the screen comes back into view.
        listView = findViewById(R.id.a_nuevo_recurso_picker_lv)
        nuevoRecursoPickerAdapter = NuevoRecursoPickerAdapter(
            this@NuevoRecursoPicker,
            R.layout.list_item_new_resource_picker,
            Globals.usuario!!.ecosystem_data!!.resource_types!!
        )
        listView!!.adapter = nuevoRecursoPickerAdapter
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            // Open NuevoRecurso with the resource type of the tapped item
            val ecosystemResource = parent.adapter.getItem(position) as EcosystemResource

            // The checks are separate ifs, but only one can match because the id equals a single
            // string.
            if (ecosystemResource.id == "product") {
                val s = Intent(this@NuevoRecursoPicker, NuevoRecurso::class.java)
                s.putExtra("tipo_recurso", "product")
                // With FLAG_ACTIVITY_SINGLE_TOP, if NuevoRecurso is already on top of the task it
                // is reused and gets the intent through onNewIntent instead of being created
                // again.
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            if (ecosystemResource.id == "event") {
                val s = Intent(this@NuevoRecursoPicker, NuevoRecurso::class.java)
                s.putExtra("tipo_recurso", "event")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            if (ecosystemResource.id == "professional") {
                val s = Intent(this@NuevoRecursoPicker, NuevoRecurso::class.java)
                s.putExtra("tipo_recurso", "professional")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            // "challenge" is passed through unchanged, like "product", "event" and "professional"
            // above.
            if (ecosystemResource.id == "challenge") {
                val s = Intent(this@NuevoRecursoPicker, NuevoRecurso::class.java)
                s.putExtra("tipo_recurso", "challenge")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            // "grant" is passed through unchanged.
            if (ecosystemResource.id == "grant") {
                val s = Intent(
                    this@NuevoRecursoPicker,
                    NuevoRecurso::class.java
                )
                s.putExtra("tipo_recurso", "grant")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            // "news" is passed through unchanged.
            if (ecosystemResource.id == "news") {
                val s = Intent(
                    this@NuevoRecursoPicker,
                    NuevoRecurso::class.java
                )
                s.putExtra("tipo_recurso", "news")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            // "organization" is passed through unchanged.
            if (ecosystemResource.id == "organization") {
                val s = Intent(
                    this@NuevoRecursoPicker,
                    NuevoRecurso::class.java
                )
                s.putExtra("tipo_recurso", "organization")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            if (ecosystemResource.id == "tool") {
                val s = Intent(
                    this@NuevoRecursoPicker,
                    NuevoRecurso::class.java
                )
                // "tool" opens the form with "other" as its type, so NuevoRecurso cannot tell it
                // apart from a real "other".
                s.putExtra("tipo_recurso", "other")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            if (ecosystemResource.id == "other") {
                val s = Intent(
                    this@NuevoRecursoPicker,
                    NuevoRecurso::class.java
                )
                // "other" is passed through unchanged.
                s.putExtra("tipo_recurso", "other")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
            if (ecosystemResource.id == "job") {
                val s = Intent(
                    this@NuevoRecursoPicker,
                    NuevoRecurso::class.java
                )
                // "job" is also sent as "other", the same as "tool".
                s.putExtra("tipo_recurso", "other")
                s.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(s)
            }
        }
    }
}
