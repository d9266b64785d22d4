/*
 * Fills one list row per related project. getCount and getItem read the list given to the
 * constructor, and getView inflates a row and writes a placeholder picture, the project name, its
 * HTML description and the relationship title into it. The list is never changed here, so the rows
 * follow whatever the caller puts into it.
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
import com.jalvetor.bizkaianetwork.Model.RelatedProject
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class RelacionProyectosAdapter (ctx: Context, private val resource: Int, objects: ArrayList<RelatedProject>) : ArrayAdapter<RelatedProject>(ctx, resource, objects) {
    private val mInflater: LayoutInflater
    /**
     * This is the same list object as original and as the constructor argument; nothing is copied.
     */
    private val arrayList : ArrayList<RelatedProject>?
    private val original : ArrayList<RelatedProject>
    /**
     * Screen size in pixels, read once from the display metrics at construction.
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
            // Name and description fall back to empty text when project_data is null, while
            // relationship_data must be non-null because it is read with !!.
            val relationship = arrayList[position]

            // A new row is inflated on every call, so convertView is only returned as given when
            // the list is empty.
            convertView = mInflater.inflate(resource, null)

            // (CircleImageView, project placeholder image)
            val proyectoIV = convertView.findViewById<CircleImageView>(R.id.list_item_relacion_proyecto_iv)
            // The placeholder drawable itself is loaded, so every project row shows the same
            // picture whatever the project data holds.
            Picasso.with(context)
                    .load(R.drawable.project_placeholder)
                    .placeholder(R.drawable.project_placeholder)
                    .error(R.drawable.project_placeholder)
                    .into(proyectoIV)

            // (TextView ,resource_project_name)
            convertView.findViewById<TextView>(R.id.list_item_relacion_proyecto_title_tv).text = relationship.project_data?.name ?: ""
            // (TextView, resource_project_description)
            convertView.findViewById<TextView>(R.id.list_item_relacion_proyecto_body_tv).text = relationship.project_data?.let { Html.fromHtml(it.description, Html.FROM_HTML_MODE_LEGACY) } ?: ""
            // (TextView, relationship title)
            convertView.findViewById<TextView>(R.id.list_item_relacion_proyecto_relacion_tv).text = relationship.relationship_data!!.title

        }
        return convertView!!
    }

    override fun getItem(position: Int): RelatedProject {
        return arrayList!![position]
    }

    override fun getCount(): Int {
        return arrayList?.size ?: 0
    }

}
