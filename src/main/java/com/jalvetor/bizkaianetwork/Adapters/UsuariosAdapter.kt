/*
 * Fills an ArrayAdapter list with users, each row showing an avatar loaded by Picasso and the
 * user's name. getView inflates a new row from the given layout resource on every call and ignores
 * convertView for reuse. It reads each user through getItem, which goes through ArrayAdapter, so a
 * filter applied to the adapter changes what a position maps to. width and height keep the
 * screen's pixel size taken at construction.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Usuario
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class UsuariosAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Usuario>) : ArrayAdapter<Usuario>(ctx, resource, objects) {
    private val mInflater: LayoutInflater
    var oldsize : Int = 0

    private val usuarioList: ArrayList<Usuario>?
    private val original: ArrayList<Usuario>? = objects
    var width : Int
    var height : Int

    init
    {
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

        usuarioList = objects
        mInflater = LayoutInflater.from(ctx)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // Only a non-empty list gets a newly inflated row; otherwise the convertView passed in is
        // returned as it came.
        if (usuarioList!!.size != 0)
        {
            val item = getItem(position)
            convertView = mInflater.inflate(resource, null)
            val avatarView = convertView.findViewById<View>(R.id.list_item_usuario_avatar_iv) as CircleImageView
            Picasso.with(context).load(item.avatar_image_thumb_url)
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(avatarView);

            val nameView = convertView.findViewById<View>(R.id.list_item_usuario_title_tv) as TextView
            nameView.text = item.name
        }
        return convertView!!
    }

    override fun getItem(position: Int): Usuario {
        // ArrayAdapter's getItem returns a nullable Usuario, and the !! narrows it, throwing if
        // that slot holds null.
        return super.getItem(position)!!
    }

    /**
     * Counts ArrayAdapter's list: the one handed to it, or what its filter left of it.
     */
    override fun getCount(): Int {
        return super.getCount()
    }
}
