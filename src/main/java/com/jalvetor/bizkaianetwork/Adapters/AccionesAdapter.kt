/*
 * Binds a list of Action objects to list rows that each show a title and a circular image. The
 * constructor keeps the list and reads the screen size. getView inflates the row layout given by
 * resource and sets the title from the item. Picasso then loads a fixed bundled drawable into the
 * image.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Action
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class AccionesAdapter : ArrayAdapter<Action>, Filterable {

    private val mInflater: LayoutInflater
    private var arrayList: ArrayList<Action> = ArrayList()
    private var original: ArrayList<Action> = ArrayList()
    private var resource: Int = 0
    var width: Int? = null
    var height: Int? = null
    var oldsize: Int = 0

    /**
     * Indexes arrayList directly, so a position outside 0 until its size throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Action? {
        return arrayList[position]
    }

    constructor(ctx: Context, resource: Int, objects: ArrayList<Action>) :
            super(ctx, resource, objects) {
        mInflater = LayoutInflater.from(ctx)
        this.resource = resource
        // arrayList and original both refer to the caller's list object itself, not to copies.
        this.arrayList = objects
        this.original = objects

        // Screen size in pixels is read once here and is not updated afterwards.
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (arrayList.size != 0) {
            val item = arrayList[position]

            // A new row is inflated on every call rather than reusing convertView. With a null
            // parent, the layout params of the XML root are not applied.
            convertView = mInflater.inflate(resource, null)

            val project_image_iv = convertView.findViewById<View>(R.id.list_item_action_iv) as CircleImageView
            val project_title_tv = convertView.findViewById<View>(R.id.list_item_action_title_tv) as TextView

            // Every row gets the same bundled drawable, which also serves as placeholder and error
            // image.
            Picasso.with(context).load(R.drawable.project_placeholder)
                    .placeholder(R.drawable.project_placeholder)               // show a placeholder during data download
                    .error(R.drawable.project_placeholder)
                    .into(project_image_iv)

            project_title_tv.text = item.title
        }

        return convertView!!
    }

}
