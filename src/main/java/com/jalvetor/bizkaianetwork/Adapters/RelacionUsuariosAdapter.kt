/*
 * Fills one list row per related user. getCount and getItem read the list given to the
 * constructor, and getView inflates a row with the user's avatar, name and relationship title.
 * user_data and relationship_data are read with !!, so each item needs both set.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.RelatedUser
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class RelacionUsuariosAdapter(ctx: Context, private val resource: Int, objects: ArrayList<RelatedUser>) : ArrayAdapter<RelatedUser>(ctx, resource, objects) {
    private val mInflater: LayoutInflater
    /**
     * Shares the constructor's list with original rather than copying it.
     */
    private val arrayList : ArrayList<RelatedUser>?
    private val original : ArrayList<RelatedUser>
    /**
     * Display width and height in pixels, captured once in init.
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

            // A new row is built on each call, so convertView is only handed back untouched when
            // the list is empty.
            convertView = mInflater.inflate(resource, null)

            // (CircleImageView, user avatar image)
            val userIV = convertView.findViewById<CircleImageView>(R.id.list_item_relacion_usuario_avatar_iv)
            // Picasso loads avatar_image_url in the background and shows user_placeholder while it
            // loads and if it fails.
            Picasso.with(context)
                    .load(relationship.user_data!!.avatar_image_url)
                    .placeholder(R.drawable.user_placeholder)
                    .error(R.drawable.user_placeholder)
                    .into(userIV)

            // (TextView ,user_name)
            convertView.findViewById<TextView>(R.id.list_item_relacion_usuario_nombre_tv).text = relationship.user_data!!.name
            // (TextView ,relationship-title)
            convertView.findViewById<TextView>(R.id.list_item_relacion_usuario_relacion_tv).text = relationship.relationship_data!!.title

        }
        return convertView!!
    }

    override fun getItem(position: Int): RelatedUser {
        return arrayList!![position]
    }

    override fun getCount(): Int {
        return arrayList?.size ?: 0
    }

}
