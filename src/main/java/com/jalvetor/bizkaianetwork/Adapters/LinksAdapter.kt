/*
 * Shows web links as rows with a fixed icon and the link's url as text. getView inflates the given
 * layout for each row, and Picasso loads the bundled link_icon drawable into its ImageView, with
 * that same drawable as placeholder and error image. getItem and getCount both read the list
 * passed to the constructor.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Link
import com.jalvetor.bizkaianetwork.R

class LinksAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Link>) : ArrayAdapter<Link>(ctx, resource, objects), Filterable {

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    var oldsize: Int = 0
    private val arrayList: ArrayList<Link>
    private val original: ArrayList<Link>
    var width: Int = 0
    var height: Int = 0

    init {

        this.arrayList = objects
        this.original = objects

        val displaymetrics = context.resources.displayMetrics
        this.width = displaymetrics.widthPixels
        this.height = displaymetrics.heightPixels
    }

    override fun getItem(position: Int): Link {
        return arrayList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (arrayList.size != 0) {

            val actual_link = arrayList[position]

            convertView = mInflater.inflate(resource, null)

            val avatarIV = convertView.findViewById<ImageView>(R.id.list_item_link_iv)

            // Every row gets the same local drawable resource, so this Picasso call fetches
            // nothing over the network.
            Picasso.with(context)
                    .load(R.drawable.link_icon)
                    .placeholder(R.drawable.link_icon)
                    .error(R.drawable.link_icon)
                    .into(avatarIV)

            val titleTV = convertView.findViewById<TextView>(R.id.list_item_link_tv)


            // The raw url is the only text the row shows.
            titleTV.text = actual_link.url

        }

        return convertView!!
    }

    /**
     * Counts the same list that getItem and getView index into, so positions passed to them stay
     * in range.
     */
    override fun getCount(): Int {
        return arrayList.size
    }
}
