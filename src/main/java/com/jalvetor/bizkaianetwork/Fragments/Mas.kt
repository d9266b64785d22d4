/*
 * Offers the screens the bottom bar lacks as a fixed five-row list. A tap on rows 0 to 2 asks the
 * host MainActivity to switch fragment, row 3 starts ProyectosFragmentContainer, and row 4 first
 * downloads the user's channels. Their interests are flattened into Globals.userInterests, and
 * only then does EditarIntereses open. relativeLayout works as a spinner overlay that blocks the
 * screen during that request. onResume retitles the host's shared toolbar each time the fragment
 * comes back.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.jalvetor.bizkaianetwork.Activities.EditarIntereses
import com.jalvetor.bizkaianetwork.Activities.ProyectosFragmentContainer
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.MainActivity
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.UserChannel
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.UserChannelInterface
import com.jalvetor.bizkaianetwork.R

import retrofit2.Response

/**
 * "Más": a list of the screens the bottom bar does not reach. Rows, in order: recursos (Conecta),
 * canales (Descubre), actividades (Participa), proyectos and mis intereses.
 */
class Mas : Fragment() {

    /**
     * instance is a field of each object, so getInstance returns the same Mas only when called
     * again on the same object.
     */
    private var instance: Mas? = null
    var toolbar: Toolbar? = null
    var listview: ListView? = null
    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null

    fun getInstance(): Mas {
        if (instance == null)
            instance = Mas()
        return instance!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mas, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        relativeLayout = view.findViewById(R.id.f_mas_rl)
        listview = view.findViewById(R.id.f_mas_lv)
        // The label order must match the positions handled in the click listener below.
        listview!!.adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1, arrayOf(
            getString(R.string.t_recursos),
            getString(R.string.t_canales),
            getString(R.string.t_actividades),
            getString(R.string.t_proyectos),
            getString(R.string.t_intereses)))

        listview!!.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                // The cast assumes the host is MainActivity; under any other host it throws
                // ClassCastException.
                0 -> (activity as MainActivity).setFragment(MainActivity.FRAGMENT_CONECTA)
                1 -> (activity as MainActivity).setFragment(MainActivity.FRAGMENT_DESCUBRE)
                2 -> (activity as MainActivity).setFragment(MainActivity.FRAGMENT_PARTICIPA)
                3 -> {
                    val intent = Intent(activity as Context?, ProyectosFragmentContainer::class.java)
                    // With FLAG_ACTIVITY_SINGLE_TOP, an instance already on top of the task is
                    // reused instead of stacked again.
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }
                4 -> abrirIntereses()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The toolbar belongs to the host activity, so it is looked up there on every resume.
        toolbar = requireActivity().findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.l_mas_titulo)
    }

    /**
     * EditarIntereses preselects Globals.userInterests, so the user's interests are loaded first.
     * They come grouped by section (the same reply Canales shows) and are put in one list.
     */
    private fun abrirIntereses() {
        // Each tap adds another spinner to relativeLayout before showing it.
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE

        // Globals.usuario and its id must be set, or !! throws before any request.
        APIClient(requireActivity()).fetchUserChannels(Globals.usuario!!.id!!, object : UserChannelInterface {
            override fun onFetched(response: Response<UserChannel.RootArray>?, error: Throwable?) {
                // The reply can arrive after the fragment is detached, when resources and
                // requireActivity would fail, so it is then ignored.
                if (!isAdded) return
                if (error == null && response!!.code() == 200) {
                    val intereses = ArrayList<Interest>()
                    // Two sections with 2 and 3 channels give 5 interests; a null data or channels
                    // list throws.
                    for (channel in response.body()!!.data!!) intereses.addAll(channel.channels!!)
                    // Stored before EditarIntereses starts, since that screen preselects from it.
                    Globals.userInterests = intereses
                    relativeLayout!!.visibility = View.GONE

                    val intent = Intent(activity as Context?, EditarIntereses::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(activity as Context?, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 402) {
                    // A 402 only hides the overlay, with no message.
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 409) {
                    // On 409 relativeLayout is not hidden, so the overlay stays up.
                    Toast.makeText(activity as Context?, resources.getString(R.string.actualizacionnecesaria), Toast.LENGTH_LONG).show()
                } else {
                    // Reached for any non-null error or any status other than 200, 403, 402 or
                    // 409.
                    Toast.makeText(activity as Context?, resources.getString(R.string.errorconexion), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                }
            }
        })
    }
}
