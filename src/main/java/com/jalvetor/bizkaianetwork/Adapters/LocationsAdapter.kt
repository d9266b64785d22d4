/*
 * Shows a list of locations in which some entries act as section headings. getView chooses the
 * layout for each entry. An entry whose id is null is drawn with list_item_listview_section, with
 * its name as the heading. Any other entry uses the layout given to the constructor, with its name
 * in list_item_location_name_tv.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.TextView
import com.jalvetor.bizkaianetwork.Model.Location
import com.jalvetor.bizkaianetwork.R
import java.util.Objects

class LocationsAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Location>) : ArrayAdapter<Location>(ctx, resource, objects), Filterable {

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    var oldsize: Int = 0
    private val arrayList: ArrayList<Location>
    private val original: ArrayList<Location>
    var width: Int = 0
    var height: Int = 0

    init {

        this.arrayList = objects
        this.original = objects

        val displaymetrics = context.resources.displayMetrics
        this.width = displaymetrics.widthPixels
        this.height = displaymetrics.heightPixels
    }

    /**
     * Heading entries are returned too, so callers must check id for null before treating an item
     * as a real location.
     */
    override fun getItem(position: Int): Location {
        return arrayList[position]
    }

    override fun getCount(): Int {
        return arrayList.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (arrayList.size != 0) {

            val actual_location = arrayList[position]

            // Entries without an id are section headers
            if (Objects.equals(actual_location.id, null)) {
                // A new view is inflated on every call, so a heading row and a location row never
                // share a recycled view and the two layouts cannot mix.
                convertView = mInflater.inflate(R.layout.list_item_listview_section, null)
                val titleTV = convertView.findViewById<TextView>(R.id.list_item_listview_section_title_tv)
                titleTV.text = actual_location.name
            } else {
                // Example: an entry named Centro with a null id becomes a section row titled
                // Centro; the same name with an id becomes a normal location row.
                convertView = mInflater.inflate(resource, null)
                val titleTV = convertView.findViewById<TextView>(R.id.list_item_location_name_tv)


                titleTV.text = actual_location.name

            }


        }
        return convertView!!
    }

}
