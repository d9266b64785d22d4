/*
 * Builds a new row for each ecosystem from the layout passed in, loads the thumbnail through
 * Picasso with the app logo as placeholder and fallback, then fills only the optional views that
 * layout contains. Both subclasses add no code, so they differ only in the layout they are given.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Ecosystem
import com.jalvetor.bizkaianetwork.R

/**
 * Ecosystem rows: thumbnail and title, plus what the row's layout has room for: the description
 * (sign-up) or the count of unread messages when there are any (the user's own ecosystems).
 */
open class EcosistemasAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Ecosystem>) : ArrayAdapter<Ecosystem>(ctx, resource, objects) {

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    private val ecosistemas: ArrayList<Ecosystem> = objects

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val ecosystem = ecosistemas[position]
        val row = mInflater.inflate(resource, null)

        Picasso.with(context).load(ecosystem.image_thumb_url)
            .placeholder(R.drawable.logo1024)
            .error(R.drawable.logo1024)
            .into(row.findViewById<ImageView>(R.id.list_item_ecosistema_iv))

        row.findViewById<TextView>(R.id.list_item_ecosistema_title_tv).text = ecosystem.title

        // findViewById gives null when the layout has no description view, and the safe call then
        // skips it.
        row.findViewById<TextView?>(R.id.list_item_ecosistema_description_tv)?.text = ecosystem.description
        val unread = row.findViewById<TextView?>(R.id.list_item_ecosistema_unread_tv)
        // The badge needs the view, a non-null count and a count above 0: 3 shows "3", while 0 or
        // null leaves it as inflated.
        if (unread != null && ecosystem.unread_messages != null && ecosystem.unread_messages!! > 0) {
            unread.text = ecosystem.unread_messages.toString()
            unread.visibility = View.VISIBLE
        }
        return row
    }

    /**
     * Reads the same list as getView, so an item matches its row.
     */
    override fun getItem(position: Int): Ecosystem {
        return ecosistemas[position]
    }
}
