/*
 * Shows two project lists in a ViewPager2, with one tab for each page. TabLayoutMediator keeps the
 * tabs and pages in step and names each tab by its position. setHasOptionsMenu lets the fragment
 * take part in the host's options menu. onResume retitles the host's shared toolbar.
 */
package com.jalvetor.bizkaianetwork.Fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.jalvetor.bizkaianetwork.Adapters.ViewPagerProyectosAdapter
import com.jalvetor.bizkaianetwork.R

/**
 * Pantalla de proyectos con dos pestañas: mis proyectos y públicos. Its host may be MainActivity
 * or ProyectosFragmentContainer; both have the toolbar tool_bar.
 */
class Proyectos : Fragment() {

    /**
     * instance is a field of each object, so getInstance returns the same fragment only when
     * called again on the same object.
     */
    private var instance: Proyectos? = null
    var tabs: TabLayout? = null
    var pager: ViewPager2? = null
    var viewPagerAdapter: ViewPagerProyectosAdapter? = null
    var toolbar: Toolbar? = null

    fun getInstance(): Proyectos {
        if (instance == null)
            instance = Proyectos()
        return instance!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_proyectos, container, false)

        pager = view.findViewById<View>(R.id.f_proyectos_pager) as ViewPager2
        // Both arguments are the host activity.
        viewPagerAdapter = ViewPagerProyectosAdapter(requireActivity() as Activity, requireActivity())
        pager!!.adapter = viewPagerAdapter

        // Tab 0 is my projects and tab 1 the public ones, as in ViewPagerProyectosAdapter.
        tabs = view.findViewById<View>(R.id.f_proyectos_tabs) as TabLayout
        // attach must come after pager.adapter is set, since TabLayoutMediator throws when the
        // ViewPager2 has no adapter.
        TabLayoutMediator(tabs!!, pager!!) { tab, position ->
            when (position) {
                0 -> tab.text = view.resources.getString(R.string.t_mios)
                1 -> tab.text = view.resources.getString(R.string.t_publicas)
            }
        }.attach()

        setHasOptionsMenu(true)
        return view
    }

    override fun onResume() {
        super.onResume()
        // The title is set on every resume, because the toolbar is shared with the host's other
        // screens.
        toolbar = requireActivity().findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar!!.setTitle(resources.getString(R.string.t_proyectos))
    }
}
