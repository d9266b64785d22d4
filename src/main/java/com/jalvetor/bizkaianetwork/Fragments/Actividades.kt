/*
 * Fetches the current user's activity sections from the API and shows each section as a grey title
 * bar followed by a list of its activities. onViewCreated finds the content LinearLayout in the
 * fragment's own view and a loading RelativeLayout in the host activity, then starts the download.
 * The callback either fills the layout through cargarActivities or reports a connection error. The
 * overlay is shown before the request and hidden once either outcome is handled. Tapping an item
 * stores it in Globals.actividad and opens ActividadDetalle.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.jalvetor.bizkaianetwork.Activities.ActividadDetalle
import com.jalvetor.bizkaianetwork.Adapters.ActivitiesAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.ActivitySection
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.ActivitiesInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.MyListView

import java.util.Locale

import retrofit2.Response

class Actividades : Fragment() {
    private var cachedInstance: Actividades? = null
    val instance: Actividades
        get() {
            if (cachedInstance == null) { cachedInstance = Actividades() }
            return cachedInstance!!
        }

    var relativeLayout: RelativeLayout? = null
    var linearLayout: LinearLayout? = null
    var progressBar: ProgressBar? = null
    var toolbar: Toolbar? = null
    var hostActivity: Activity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            hostActivity = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_actividades, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinearLayout>(R.id.f_actividades_ll).also { linearLayout = it }
        // This is looked up in the host activity, not in this fragment's view, so the activity
        // layout must contain this id. It has to be set before descargarActividades runs, because
        // that method dereferences it.
        requireActivity().findViewById<RelativeLayout>(R.id.f_actividades_rl).also { relativeLayout = it }

        descargarActividades()
    }

    override fun onResume() {
        super.onResume()
        // The toolbar belongs to the host activity, so the title is set again on every resume to
        // match whichever fragment is showing.
        requireActivity().findViewById<Toolbar>(R.id.tool_bar).also { toolbar = it }
        toolbar!!.title = getString(R.string.t_actividades)
    }

    private fun descargarActividades() {
        // A new spinner is created and added to the overlay on each call. The 100 by 100 size is
        // in raw pixels, not dp.
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val client = APIClient(requireActivity())
        // Globals.usuario and its id must be set before this view is created; if either is null,
        // this line throws.
        client.fetchActivites(Globals.usuario!!.id!!, object : ActivitiesInterface {
            override fun onFetched(response: Response<ActivitySection.RootArray>?, error: Throwable?) {
                // Only an error-free 200 response renders anything. Any other outcome hides the
                // overlay and shows a connection error.
                if (error == null) {
                    if (response!!.code() == 200) {
                        // The callback can arrive after the fragment has been detached, and the
                        // isAdded checks stop resources and requireActivity from being used then.
                        if (isAdded) {
                                cargarActivities(response.body()!!)
                        }
                        return
                    }
                }
                if (!isAdded) return
                relativeLayout!!.visibility = View.GONE
                Toast.makeText(activity, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun cargarActivities(response: ActivitySection.RootArray) {

        // Clearing first means a repeated load replaces the sections instead of adding to them.
        linearLayout!!.removeAllViews()
        val activitiesSections = response.data

        for (section in activitiesSections) {

            // Titulo de la seccion
            val linearLayoutTitle = LinearLayout(context)
            linearLayoutTitle.setBackgroundColor(resources.getColor(R.color.colorBackgroundGrey,null))
            linearLayoutTitle.orientation = LinearLayout.HORIZONTAL
            linearLayoutTitle.gravity = Gravity.BOTTOM
            // Heights and paddings are dp values scaled by display density. For example, 60 at
            // density 2.0 gives a 120 px header, and the paddings of 10 and 5 become 20 and 10 px.
            val linearLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (60 * requireContext().resources.displayMetrics.density).toInt()
            )
            linearLayoutTitle.layoutParams = linearLayoutParams

            linearLayoutTitle.setPadding(
                (10 * requireContext().resources.displayMetrics.density).toInt(),
                0,
                (10 * requireContext().resources.displayMetrics.density).toInt(),
                (5 * requireContext().resources.displayMetrics.density).toInt()
            )


            val textViewTitle = TextView(context)
            // Uppercasing uses the device locale, so the same title can come out differently
            // depending on the language setting.
            textViewTitle.text = section.title.uppercase(Locale.getDefault())
            textViewTitle.gravity = Gravity.BOTTOM
            linearLayoutTitle.addView(textViewTitle)

            linearLayout!!.addView(linearLayoutTitle)

            // Lista de actividades

            val listView = MyListView(context)
            val listAdapter = ActivitiesAdapter(requireActivity(), R.layout.list_item_activity, section.activities)
            listView.adapter = listAdapter
            listView.isFocusable = false

            listView.setOnItemClickListener { parent:AdapterView<*>, _:View, position:Int, _:Long ->

                val selectedActivity = parent.adapter.getItem(position) as com.jalvetor.bizkaianetwork.Model.Activity
                // The chosen activity is passed on through Globals.actividad rather than as an
                // Intent extra. SINGLE_TOP avoids stacking a second ActividadDetalle when one is
                // already on top.
                Globals.actividad = selectedActivity
                val intent = Intent(context, ActividadDetalle::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            linearLayout!!.addView(listView)
        }

        // The overlay is hidden only after every section has been added. An empty data list still
        // hides it and leaves the layout empty.
        relativeLayout!!.visibility = View.GONE

    }



}
