/*
 * Builds the rows of a picker list of EcosystemResource items, each row showing the item's
 * singular_title in a layout inflated from the resource id given to the constructor. getView,
 * getItem and getCount all read recursoArrayList, which is the same list object passed to the
 * ArrayAdapter superclass. The screen's pixel width and height are read once, at construction.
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

import com.jalvetor.bizkaianetwork.Model.EcosystemResource
import com.jalvetor.bizkaianetwork.R

class NuevoRecursoPickerAdapter(ctx: Context, private val resource:Int, objects:ArrayList<EcosystemResource>): ArrayAdapter<EcosystemResource>(ctx, resource, objects),
    Filterable {
    private val original:ArrayList<EcosystemResource>
    var oldsize = 0
    var width: Int
    var height: Int
    private val mInflater:LayoutInflater
    private val recursoArrayList:ArrayList<EcosystemResource>?

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // With an empty list nothing is inflated, and the incoming convertView is handed back
        // unchanged.
        if (recursoArrayList!!.size != 0) {
            val recurso = recursoArrayList[position]
            // A fresh row is inflated on every call rather than reusing convertView.
            convertView = mInflater.inflate(resource, null)
            val name:TextView = convertView.findViewById<View?>(R.id.list_item_new_resource_picker_name_tv) as TextView
            name.text = recurso.singular_title
        }

        // Throws NullPointerException when the list is empty and no recycled view was passed in.
        return convertView!!
    }

    override fun getItem(position: Int): EcosystemResource {
        return recursoArrayList!![position]
    }

    override fun getCount(): Int {
        // Counts the same list that getView indexes, so positions asked for stay in range.
        return if (recursoArrayList == null) 0 else recursoArrayList.size
    }

    init {
        mInflater = LayoutInflater.from(ctx)
        recursoArrayList = objects
        original = objects
        val metrics: DisplayMetrics = getContext().getResources().getDisplayMetrics()
        width = metrics.widthPixels
        height = metrics.heightPixels
    }
}
