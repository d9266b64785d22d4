/*
 * Supplies the two pages of a ViewPager2 for networking. Position 0 builds a NetworkingMios
 * fragment and any other position builds a NetworkingPublicos one, each through getInstance on a
 * new object. FragmentStateAdapter asks for positions below getItemCount, which is fixed at 2, so
 * the else branch only mirrors position 1.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.jalvetor.bizkaianetwork.Fragments.NetworkingMios
import com.jalvetor.bizkaianetwork.Fragments.NetworkingPublicos

class ViewPagerNetworkingAdapter internal constructor(ctx: Activity, fragmentActivity: FragmentActivity ) : FragmentStateAdapter(fragmentActivity) {
    var context: Context?

    init {
        context = ctx
    }

    override fun getItemCount(): Int {
        return NUM_ITEMS
    }

    override fun createFragment(position: Int): Fragment {
        when (position) {
            0 -> return NetworkingMios().getInstance()
            // getInstance here returns a nullable Fragment, and the !! throws if it gives null.
            1 -> return NetworkingPublicos().getInstance()!!
            else -> return NetworkingPublicos().getInstance()!!
        }
    }

    companion object {
        private const val NUM_ITEMS = 2
    }
}
