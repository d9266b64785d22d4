/*
 * Lists the members of a group conversation with avatar, name and, for admins only, a role label.
 * Rows are built from the adapter's own reference to the list it was given, not through
 * ArrayAdapter's getItem. getCount caps the row count at Globals.LIST_ITEM_LIMIT, so members past
 * that limit are never asked for or shown.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.ConversationUser
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class UsuariosConversacionGrupoRolAdapter(ctx: Context, private val resource: Int, objects: ArrayList<ConversationUser>) : ArrayAdapter<ConversationUser>(ctx, resource, objects) {
    private val mInflater: LayoutInflater
    var oldsize : Int = 0

    private val arrayList: ArrayList<ConversationUser>? = objects
    var width : Int
    var height : Int

    init
    {
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

        mInflater = LayoutInflater.from(ctx)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (arrayList!!.size != 0)
        {
            // Indexed straight from the list as passed in, so an ArrayAdapter filter has no effect
            // on which member a row shows.
            val item = arrayList[position]
            convertView = mInflater.inflate(resource, null)
            val avatarView = convertView.findViewById<View>(R.id.list_item_usuario_rol_avatar_iv) as CircleImageView
            Picasso.with(context).load(item.user_data.avatar_image_thumb_url)
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(avatarView);

            val nameView = convertView.findViewById<View>(R.id.list_item_usuario_rol_title_tv) as TextView
            nameView.text = item.user_data.name

            val rol = convertView.findViewById<View>(R.id.list_item_usuario_rol_role_tv) as TextView
            // Only a membership_type equal to "admin" shows the label; any other value, null
            // included, hides the role view.
            if (item.membership_type == "admin") {
                rol.text = context.resources.getString(R.string.admin)
            }
            else {
                rol.visibility = View.GONE
            }
        }
        return convertView!!
    }

    override fun getItem(position: Int): ConversationUser? {
        return arrayList!![position]
    }

    override fun getCount(): Int {
        val size = if (arrayList != null) arrayList.size else 0
        // If the limit were 10, a list of 14 members would give 10 rows, and a list of 6 would
        // give 6.
        return if (size >= Globals.LIST_ITEM_LIMIT) Globals.LIST_ITEM_LIMIT else size
    }
}
