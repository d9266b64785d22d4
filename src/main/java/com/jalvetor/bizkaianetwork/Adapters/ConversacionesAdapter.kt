/*
 * Feeds a searchable conversation list. getView, getItem and getCount all read
 * conversationArrayList, so the rows and positions always match what the filter last published.
 * myFilter builds either original itself or a new list of matches, and publishResults swaps it in
 * and refreshes. Both lists start as the caller's own list.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Conversation
import com.jalvetor.bizkaianetwork.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

/**
 * Conversation rows: thumbnail, title, last message and unread count. original is the very list
 * passed in, so pages added to it later show after notifyDataSetChanged. The filter matches titles
 * against original; an empty query shows original again.
 */
class ConversacionesAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Conversation>) : ArrayAdapter<Conversation>(ctx, resource, objects), Filterable {

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    private val original: ArrayList<Conversation> = objects
    /**
     * The list on screen; it is the same object as original until publishResults replaces it.
     */
    private var conversationArrayList: ArrayList<Conversation> = objects

    var myFilter: Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val oReturn = FilterResults()
            // A null or empty query returns original itself, not a copy.
            if (constraint == null || constraint.isEmpty()) {
                oReturn.values = original
                oReturn.count = original.size
            } else {
                // Both title and query are lowercased with the same locale, so "gru" matches
                // "Grupo Bilbao".
                val userLocale = Locale.getDefault()
                val results = ArrayList<Conversation>()
                // Filter runs performFiltering on a worker thread, so the loop walks a copy taken
                // at this point rather than original.
                for (conversation in ArrayList(original)) {
                    // Conversations with a null title never match a non-empty query.
                    if (conversation.title != null && conversation.title!!.lowercase(userLocale).contains(constraint.toString().lowercase(userLocale))) {
                        results.add(conversation)
                    }
                }
                oReturn.values = results
                oReturn.count = results.size
            }
            return oReturn
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // values is always an ArrayList<Conversation>, as performFiltering builds it.
            conversationArrayList = results.values as ArrayList<Conversation>
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val conversation = conversationArrayList[position]
        // A new row is inflated on every call, as in the other adapters.
        val row = mInflater.inflate(resource, null)

        val avatar = row.findViewById<CircleImageView>(R.id.list_item_conversacion_avatar_iv)
        Picasso.with(context).load(conversation.image_thumb_url)
            .placeholder(R.drawable.conversation_placeholder)
            .error(R.drawable.conversation_placeholder)
            .into(avatar)

        row.findViewById<TextView>(R.id.list_item_conversacion_title_tv).text = conversation.title
        row.findViewById<TextView>(R.id.list_item_conversacion_last_message_tv).text = conversation.last_message

        // The unread count shows only when there are unread messages.
        val unread = row.findViewById<TextView>(R.id.list_item_conversacion_unread_tv)
        if (conversation.unread_messages_count != null && conversation.unread_messages_count!! > 0) {
            // With an unread count of 0 or null the badge keeps the visibility it was inflated
            // with.
            unread.text = conversation.unread_messages_count.toString()
            unread.visibility = View.VISIBLE
        }
        return row
    }

    override fun getFilter(): Filter {
        return myFilter
    }

    /**
     * Overridden so the filtered list, not the adapter's internal one, backs positions.
     */
    override fun getItem(position: Int): Conversation {
        return conversationArrayList[position]
    }

    override fun getCount(): Int {
        return conversationArrayList.size
    }
}
