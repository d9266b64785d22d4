/*
 * Fills one list row per related resource. getCount and getItem read the list given to the
 * constructor, and getView inflates a row and writes the resource thumbnail, name, HTML
 * description and relationship title into it. Both resource_data and relationship_data are read
 * with !!, so each item needs both set.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.RelatedResource
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class RelacionRecursosAdapter(ctx: Context, private val resource: Int, objects: ArrayList<RelatedResource>) : ArrayAdapter<RelatedResource>(ctx, resource, objects) {
    private val mInflater: LayoutInflater
    /**
     * This is the same list object as original and the constructor argument; no copy is made.
     */
    private val arrayList : ArrayList<RelatedResource>?
    private val original : ArrayList<RelatedResource>
    /**
     * Screen size in pixels from the display metrics, read once at construction.
     */
    var width: Int = 0
    var height: Int = 0
    var oldsize: Int = 0

    init {
        mInflater = LayoutInflater.from(ctx)
        arrayList = objects
        original = objects
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (arrayList!!.size != 0) {
            val relationship = arrayList[position]

            // Each call inflates a new row, so convertView is passed back as given only when the
            // list is empty.
            convertView = mInflater.inflate(resource, null)

            // (CircleImageView, resource thumbnail image)
            val recursoIV = convertView.findViewById<CircleImageView>(R.id.list_item_relacion_recurso_iv)
            // Picasso fetches image_thumb_url in the background, showing the generic placeholder
            // while it loads and again if the load fails.
            Picasso.with(context)
                    .load(relationship.resource_data!!.image_thumb_url)
                    .placeholder(R.drawable.generic_resource_placeholder)
                    .error(R.drawable.generic_resource_placeholder)
                    .into(recursoIV)

            // (TextView ,resource_resource_name)
            convertView.findViewById<TextView>(R.id.list_item_relacion_recurso_title_tv).text = relationship.resource_data!!.name
            // (TextView, resource_resource_description)
            convertView.findViewById<TextView>(R.id.list_item_relacion_recurso_body_tv).text = Html.fromHtml(relationship.resource_data!!.description, Html.FROM_HTML_MODE_LEGACY)
            // (TextView, relationship title)
            convertView.findViewById<TextView>(R.id.list_item_relacion_recurso_relacion_tv).text = relationship.relationship_data!!.title

        }
        return convertView!!
    }

    /**
     * Reads position straight from the list, so an index outside 0 until getCount throws.
     */
    override fun getItem(position: Int): RelatedResource {
        return arrayList!![position]
    }

    override fun getCount(): Int {
        return arrayList?.size ?: 0
    }

}
