/*
 * Shows one activity taken from Globals.actividad and the item sections the server returns for it.
 * onCreate binds the views. Each onResume reads the activity, titles the toolbar, records the
 * screen size and calls descargarItems, whose callback passes a 200 reply to PintarDatos or shows
 * an error toast. PintarDatos rebuilds the content container as one grey header row plus one list
 * per section. Tapping an item stores its payload in a Globals field and opens the detail screen
 * that matches its type.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.Adapters.ActivityItemsAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Activity
import com.jalvetor.bizkaianetwork.Model.ActivityItem
import com.jalvetor.bizkaianetwork.Model.ActivityItemSection
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ActivityItemsInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper
import com.jalvetor.bizkaianetwork.Utils.MyListView

import java.util.Locale

import retrofit2.Response

class ActividadDetalle : AppCompatActivity() {

    var toolbar: Toolbar? = null
    var actividad: Activity? = null

    var relativeLayout: RelativeLayout? = null
    var titulo: TextView? = null
    var descripcion: TextView? = null
    var linearLayout: LinearLayout? = null
    /**
     * Screen size in pixels, refreshed on every resume; PintarDatos uses width to size each
     * section title.
     */
    var width = 0
    var height = 0

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_actividad_detalle)

        relativeLayout = findViewById(R.id.a_actividad_detalle_rl)
        titulo = findViewById(R.id.a_actividad_detalle_title_tv)
        descripcion = findViewById(R.id.a_actividad_detalle_description_tv)
        linearLayout = findViewById(R.id.a_actividad_detalle_content_ll)
    }

    override fun onResume() {
        super.onResume()
        // With no activity stored there is nothing to show, so the screen closes; the return also
        // keeps the !! reads of actividad below from running.
        if( Globals.actividad == null ){ finish(); return }
        actividad = Globals.actividad
        toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        // A null title leaves the toolbar title unchanged.
        if( actividad!!.title != null ){ toolbar!!.title = actividad!!.title }
        setSupportActionBar(toolbar)

        val displayMetrics = resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

        // The download runs on each resume, so coming back from a detail screen reloads the
        // sections.
        descargarItems()
    }

    private fun descargarItems(){

        val client = APIClient(application)
        client.fetchActivityItems(Globals.actividad!!.id, object : ActivityItemsInterface{
            override fun onFetched(response: Response<ActivityItemSection.RootArray>?, t: Throwable?) {
                // Because && stops when t is not null, response is only read when no exception
                // came back. 403 and 409 get their own messages. Any other code, such as 402 or
                // 500, and any thrown error end in the generic connection error toast.
                if( t == null && response!!.code() == 200 ){
                    PintarDatos(response.body()!!.data)
                } else if( t == null && response!!.code() == 403 ){
                    Toast.makeText(this@ActividadDetalle, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                } else if( t == null && response!!.code() == 409 ) {
                    Toast.makeText(this@ActividadDetalle, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else if( t == null && response!!.code() == 403 && response.code() == 200 && response.code() == 402 && response.code() == 409 ){
                } else {
                    Toast.makeText(this@ActividadDetalle, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun PintarDatos(data: ArrayList<ActivityItemSection>) {
        titulo!!.text = Globals.actividad!!.title
        descripcion!!.text = Globals.actividad!!.description

        var l : LinearLayout

        // Removing the old views first keeps repeated resumes from stacking a second copy of every
        // section.
        linearLayout!!.removeAllViews()

        for( s in data ){
            l = LinearLayout(applicationContext)
            l.setBackgroundColor(resources.getColor(R.color.colorBackgroundGrey))
            l.orientation = LinearLayout.HORIZONTAL
            l.gravity = Gravity.BOTTOM
            // Sizes are dp scaled by density: at density 2.0 the row is 120 px high, with 20 px
            // side padding and 10 px bottom padding.
            l.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (60*resources.displayMetrics.density).toInt())
            l.setPadding((10*resources.displayMetrics.density).toInt(), 0, (10*resources.displayMetrics.density).toInt(), (5*resources.displayMetrics.density).toInt())


            // The title takes width / 1.4, truncated: on a 1080 px screen that is 771 px, and the
            // filler added after it takes what is left of the row.
            val anchoTitulo = (width / 1.4).toLong()
            val tituloSeccion = TextView(applicationContext)
            tituloSeccion.layoutParams = LinearLayout.LayoutParams(anchoTitulo.toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
            tituloSeccion.text = s.section_title!!.uppercase(Locale.getDefault())
            tituloSeccion.text = s.section_title
            tituloSeccion.gravity = Gravity.BOTTOM

            val relleno = TextView(applicationContext)
            relleno.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            relleno.text = ""
            relleno.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            relleno.gravity = Gravity.BOTTOM

            l.addView(tituloSeccion)
            l.addView(relleno)

            linearLayout!!.addView(l)

            val listView = MyListView(applicationContext)
            // Each section gets its own adapter over s.items, built with this activity as context
            // and one row layout for every item.
            val itemsAdapter = ActivityItemsAdapter(this,R.layout.list_item_activity_item, s.items)
            listView.adapter = itemsAdapter
            // item_type picks both the Globals field that receives the payload and the screen to
            // open. For example, a "resource" item stores resource_data in Globals.recurso and
            // starts RecursoDetalle.
            listView.onItemClickListener = AdapterView.OnItemClickListener{ parent, _, position, _ ->
                val item = parent.adapter.getItem(position) as ActivityItem

                var intent : Intent? = null
                if( item.item_type == "conversation" ){ Globals.conversation = item.conversation_data; intent = Intent(this@ActividadDetalle, Conversacion::class.java) }
                if( item.item_type == "project" ){ Globals.project = item.project_data; intent = Intent(this@ActividadDetalle, ProyectoDetalle::class.java) }
                if( item.item_type == "resource" ){ Globals.recurso = item.resource_data; intent = Intent(this@ActividadDetalle, RecursoDetalle::class.java) }
                if( item.item_type == "interest" ){ Globals.interest = item.interest_data; intent = Intent(this@ActividadDetalle, InteresDetalle::class.java) }

                intent!!.putExtra("fromActivities", "yes")
                // SINGLE_TOP reuses the target screen when it is already on top of the task
                // instead of stacking a new copy.
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            listView.isFocusable = false
            linearLayout!!.addView(listView)
        }
    }

}
