/*
 * Shows the user's notification feed and downloads it again on every onResume. The list has an
 * empty view, the reply replaces the adapter, and a tap passes the tapped NotificationFeed to
 * abrirNotificacion. relativeLayout is a spinner overlay that covers the list while a download
 * runs. On most failures it is hidden again.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.jalvetor.bizkaianetwork.Adapters.NotificactionFeedsAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.NotificationFeed
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.NotificationFeedsInterface
import com.jalvetor.bizkaianetwork.R

import retrofit2.Response

/**
 * The notifications tab: the user's notification feed. A tap opens its target as Perfil's list
 * does (abrirNotificacion).
 */
class NotificacionesWeb : Fragment() {

    /**
     * instance is a field of each object, so getInstance returns the same fragment only when
     * called again on the same object.
     */
    private var instance: NotificacionesWeb? = null
    var toolbar: Toolbar? = null
    var listview: ListView? = null
    var relativeLayout: RelativeLayout? = null
    var progressBar: ProgressBar? = null

    fun getInstance(): NotificacionesWeb {
        if (instance == null)
            instance = NotificacionesWeb()
        return instance!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notificaciones_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        relativeLayout = view.findViewById(R.id.f_notificaciones_rl)
        listview = view.findViewById(R.id.f_notificaciones_lv)
        // AdapterView shows the empty view while the adapter is null or empty, so it is visible
        // until the first successful download.
        listview!!.emptyView = view.findViewById(R.id.f_notificaciones_vs)

        // The item comes from whichever adapter the last successful download set, and the cast
        // assumes it holds NotificationFeed items.
        listview!!.setOnItemClickListener { parent, _, position, _ ->
            abrirNotificacion(parent.adapter.getItem(position) as NotificationFeed)
        }
    }

    override fun onResume() {
        super.onResume()
        toolbar = requireActivity().findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.title = resources.getString(R.string.l_notificaciones_titulo)
        // Runs on every resume, so coming back to the tab refreshes the list and adds another
        // spinner to the overlay.
        descargarNotificaciones()
    }

    private fun descargarNotificaciones() {
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE

        // Globals.usuario must be set, or !! throws before any request.
        APIClient(requireActivity()).fetchUserNotifications(Globals.usuario!!.id, object : NotificationFeedsInterface {
            override fun onFetched(response: Response<NotificationFeed.RootArray>?, error: Throwable?) {
                // The reply can arrive after the fragment is detached, when requireActivity and
                // resources would fail, so it is then ignored.
                if (!isAdded) return
                if (error == null && response!!.code() == 200) {
                    // Each successful load sets a new adapter built on the reply's data as
                    // received.
                    listview!!.adapter = NotificactionFeedsAdapter(requireActivity(), R.layout.list_item_notification_feed, response.body()!!.data)
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 403) {
                    Toast.makeText(activity as Context?, resources.getString(R.string.credenciales_no_validas), Toast.LENGTH_LONG).show()
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 402) {
                    // A 402 only hides the overlay, with no message.
                    relativeLayout!!.visibility = View.GONE
                } else if (error == null && response!!.code() == 409) {
                    // On 409 relativeLayout is not hidden, so the overlay stays over the list.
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
