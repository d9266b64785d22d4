/*
 * Builds one list row per Plan, putting the plan's title into the list_item_plan_name_tv text view
 * of the layout given to the constructor. The view, item and count methods all read arrayList,
 * which is the list object passed to the ArrayAdapter superclass. The screen's pixel width and
 * height are captured once in init.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.TextView

import com.jalvetor.bizkaianetwork.Model.Plan
import com.jalvetor.bizkaianetwork.R

class PlansAdapter(ctx: Context, resource:Int, objects:ArrayList<Plan>):
        ArrayAdapter<Plan>(ctx, resource, objects), Filterable {
        private val original:ArrayList<Plan>
        var oldsize = 0
        var width: Int
        var height: Int
        private val resource:Int
        private val mInflater:LayoutInflater
        private val arrayList:ArrayList<Plan>?

        override fun getView(position:Int, convertView:View?, parent:ViewGroup):View {
            var convertView:View? = convertView
            // An empty list skips inflation, leaving convertView as passed in.
            if (arrayList!!.size != 0) {
                val plan = arrayList[position]
                // A new row is inflated for each call, so recycled views are not reused.
                convertView = mInflater.inflate(resource, null)
                val name = convertView.findViewById<View?>(R.id.list_item_plan_name_tv) as TextView
                name.text = plan.title
            }

            // Throws NullPointerException if the list is empty and convertView is null.
            return convertView!!
        }

        override fun getItem(position:Int):Plan {
            return arrayList!![position]
        }

        override fun getCount():Int {
            // Matches the list getView and getItem index, so their positions stay valid.
            return if (arrayList == null) 0 else arrayList.size
        }

    init {
        this.resource = resource
        mInflater = LayoutInflater.from(ctx)
        arrayList = objects
        original = objects
        val metrics: DisplayMetrics = getContext().getResources().getDisplayMetrics()
        width = metrics.widthPixels
        height = metrics.heightPixels
    }
}
