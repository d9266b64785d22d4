/*
 * Lists the users chosen for a new group conversation, each with avatar, name and an admin label
 * when flagged. It takes two lists that must line up by position: the user at index i is paired
 * with the role entry at index i. The role list therefore needs at least as many entries as the
 * user list, or getView throws IndexOutOfBoundsException. getItem and getCount read the user list
 * directly and show every user, with no limit.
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
import com.jalvetor.bizkaianetwork.ModelPost.UsuarioConversacionPost
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class UsuariosCrearConversacionGrupoRolAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Usuario>, rol: ArrayList<UsuarioConversacionPost>) : ArrayAdapter<Usuario>(ctx, resource, objects) {
    private val mInflater: LayoutInflater
    var oldsize : Int = 0

    private val usuarioList: ArrayList<Usuario>?
    private val original: ArrayList<Usuario>? = objects
    /**
     * Holds the very list the caller passed in, not a copy, so flags the caller changes later show
     * the next time a row is built.
     */
    private val usuarioRolList: ArrayList<UsuarioConversacionPost>
    var width : Int
    var height : Int

    init
    {
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

        usuarioList = objects
        usuarioRolList = rol
        mInflater = LayoutInflater.from(ctx)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (usuarioList!!.size != 0)
        {
            val item = usuarioList[position]
            // Same index as the user, so reordering one list without the other pairs users with
            // the wrong roles.
            val usuarioRol = usuarioRolList[position]

            convertView = mInflater.inflate(resource, null)
            val avatarView = convertView.findViewById<View>(R.id.list_item_usuario_rol_avatar_iv) as CircleImageView
            Picasso.with(context).load(item.avatar_image_thumb_url)
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(avatarView);

            val nameView = convertView.findViewById<View>(R.id.list_item_usuario_rol_title_tv) as TextView
            nameView.text = item.name

            val rol = convertView.findViewById<View>(R.id.list_item_usuario_rol_role_tv) as TextView

            // is_admin must not be null for any listed user, or the !! throws
            // NullPointerException.
            if (usuarioRol.is_admin!!)
                rol.text = context.resources.getString(R.string.admin)
            else
                rol.visibility = View.GONE
        }
        return convertView!!
    }

    override fun getItem(position: Int): Usuario {
        return usuarioList!!.get(position)
    }

    override fun getCount(): Int {
        // Counts every user with no cap, unlike the member list that stops at
        // Globals.LIST_ITEM_LIMIT.
        return if (usuarioList == null) 0 else usuarioList.size
    }
}
