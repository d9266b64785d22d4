/*
 * Shows a two-tab pager and keeps the host screen's toolbar and networking badge in step with it.
 * When the view is created, the pager gets its adapter and is linked to the tab layout, which
 * labels the tabs. Each time the fragment resumes, it sets the toolbar title and refreshes the
 * badge from the global user. The badge code uses the activity stored in onAttach, so it relies on
 * attach happening before resume.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jalvetor.bizkaianetwork.Adapters.ViewPagerNetworkingAdapter
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.MainActivity
import com.jalvetor.bizkaianetwork.R

/**
 *
 * Pantalla principal de networking. Controladora del adaptador
 * de networking, el cual contendrá dos fragments con la label
 * de mios y públicas
 *
 *
 */
class Networking: Fragment() {

    /**
     * Cache used only by getInstance; because it is an instance field, each Networking object
     * keeps its own copy.
     */
    private var instance: Networking? = null
    var tabs: TabLayout? = null
    var pager: ViewPager2? = null
    var viewPagerAdapter: ViewPagerNetworkingAdapter? = null
    var toolbar: Toolbar? = null
    var hostActivity: Activity? = null
    var item_search: MenuItem?=null
    var searchView: SearchView?=null


    fun getInstance(): Networking {
        if (instance == null)
            instance = Networking()
        return instance!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only an Activity context is kept; any other context leaves hostActivity null.
        if (context is Activity)
        hostActivity = context

    }



    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        /**
         * Carga del view
         */
        val view: View = inflater.inflate(R.layout.fragment_networking, container, false)

        /**
         * Control de view pager para parsear los fragments de publicas y mias
         */
        pager = view.findViewById(R.id.f_networking_pager)
        viewPagerAdapter = ViewPagerNetworkingAdapter(requireActivity(), requireActivity())
        pager!!.adapter = viewPagerAdapter

        /**
         * control del tablayout el cual dara el menu switcher.
         * Cuando se cambia de tab efectua el cambio de networking.
         */
        tabs = view.findViewById(R.id.f_networking_tabs)
        // Positions 0 and 1 get labels; any other position keeps a tab with no text.
        TabLayoutMediator(tabs!!, pager!!) { tab, position ->
            when (position) {
                0 -> tab.text = view.resources.getString(R.string.t_mios)
                1 -> tab.text = view.resources.getString(R.string.t_publicas)
            }
        }.attach()

        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true)
        return view
    }

    override fun onResume() {
        super.onResume()
        toolbar = requireActivity().findViewById(R.id.tool_bar)
        // Set in onResume rather than onCreateView, so the title is restored whenever this
        // fragment comes back.
        toolbar!!.setTitle(resources.getString(R.string.t_conversaciones))

        // A count of 3 clears the old badge and then sets 3. A null or 0 count only clears it, and
        // so does a null user. These casts need the host to be MainActivity.
        if (Globals.usuario != null)
            if (Globals.usuario!!.networking_badge_count != null && Globals.usuario!!.networking_badge_count != 0) {
                (hostActivity as MainActivity).removeBadge()
                (hostActivity as MainActivity).setBadge(Globals.usuario!!.networking_badge_count!!)
            } else (hostActivity as MainActivity).removeBadge()
    }

    
}
