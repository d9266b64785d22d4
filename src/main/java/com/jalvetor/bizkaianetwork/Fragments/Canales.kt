/*
 * Fetches the channel groups for the user stored in Globals and shows each group as a grey header
 * bar followed by a list of its interests. onViewCreated binds the content layout from this
 * fragment's view and the loading overlay from the host activity, then calls descargarCanales. Its
 * callback either passes the response body to cargarChannels or hides the overlay and shows a
 * connection error. Selecting an interest stores it in Globals.interest and opens InteresDetalle.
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

import com.jalvetor.bizkaianetwork.Activities.InteresDetalle
import com.jalvetor.bizkaianetwork.Adapters.InterestsAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.Model.UserChannel
import com.jalvetor.bizkaianetwork.Networking.APIClient
import com.jalvetor.bizkaianetwork.Networking.UserChannelInterface
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.MyListView

import java.util.Locale

import retrofit2.Response

class Canales : Fragment() {
    private var cachedInstance: Canales? = null
    val instance: Canales
        get() {
            if (cachedInstance == null) { cachedInstance = Canales() }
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
        return inflater.inflate(R.layout.fragment_canales, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinearLayout>(R.id.f_canales_ll).also { linearLayout = it }
        // The overlay lives in the host activity's layout. It must be bound here before
        // descargarCanales, which adds the spinner to it.
        requireActivity().findViewById<RelativeLayout>(R.id.f_canales_rl).also { relativeLayout = it }

        descargarCanales()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().findViewById<Toolbar>(R.id.tool_bar).also { toolbar = it }
        // The activity's shared toolbar is retitled on every resume, so coming back to this
        // fragment restores its title.
        toolbar!!.title = getString(R.string.t_canales)
    }

    private fun descargarCanales() {
        progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleLarge)
        val params = RelativeLayout.LayoutParams(100, 100)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Each call adds another spinner, 100 by 100 raw pixels, centred in the overlay.
        relativeLayout!!.addView(progressBar, params)
        relativeLayout!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.VISIBLE

        val client = APIClient(requireActivity())
        // This throws if no user, or a user without an id, is stored in Globals when the view is
        // created.
        client.fetchUserChannels(Globals.usuario!!.id!!, object : UserChannelInterface {
            override fun onFetched(response: Response<UserChannel.RootArray>?, error: Throwable?) {
                // Renders only on an error-free 200 response. Other outcomes hide the overlay and
                // show a connection error.
                if (error == null) {
                    if (response!!.code() == 200) {
                        // A late response after the fragment was removed is dropped here and the
                        // overlay is left as it is, because resources and requireActivity would
                        // fail once the fragment is detached.
                        if (isAdded) {
                            cargarChannels(response.body()!!)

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

    private fun cargarChannels(response: UserChannel.RootArray) {

        linearLayout!!.removeAllViews()
        // data, each channel's title and its channels list are nullable in the model and asserted
        // non-null here. A body missing any of them throws while the views are being built.
        val channels = response.data!!

        for (channel in channels) {

            // Titulo de la seccion
            val linearLayoutTitle = LinearLayout(context)
            linearLayoutTitle.setBackgroundColor(resources.getColor(R.color.colorBackgroundGrey,null))
            linearLayoutTitle.orientation = LinearLayout.HORIZONTAL
            linearLayoutTitle.gravity = Gravity.BOTTOM
            // The values 60, 10 and 5 are dp scaled by density. At density 3.0 the header is 180
            // px tall, with 30 px side padding and 15 px bottom padding.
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
            textViewTitle.text = channel.title!!.uppercase(Locale.getDefault())
            textViewTitle.gravity = Gravity.BOTTOM
            linearLayoutTitle.addView(textViewTitle)

            linearLayout!!.addView(linearLayoutTitle)

            // Lista de canales

            val listView = MyListView(context)
            // Each group gets its own list and adapter over that group's channels.
            val listAdapter = InterestsAdapter(requireActivity(), R.layout.list_item_interest, channel.channels!!)
            listView.adapter = listAdapter
            listView.isFocusable = false

            listView.setOnItemClickListener { parent:AdapterView<*>, _:View, position:Int, _:Long ->

                val selectedInterest = parent.adapter.getItem(position) as Interest
                // The selection is passed on through Globals.interest, not the Intent. SINGLE_TOP
                // reuses an InteresDetalle already at the top of the stack instead of launching
                // another.
                Globals.interest = selectedInterest
                val intent = Intent(context, InteresDetalle::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            linearLayout!!.addView(listView)
        }

        // This is reached only after all groups are added. With zero groups the layout is left
        // empty and the overlay is still hidden.
        relativeLayout!!.visibility = View.GONE

    }



}
