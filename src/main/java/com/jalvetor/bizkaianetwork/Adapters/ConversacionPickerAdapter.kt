/*
 * Lists conversations for picking, with a text filter over their titles. getView draws each row
 * from conversationArrayList, which starts as the constructor's list. The filter's publishResults
 * replaces that list with either a new list of matches or the full original. performFiltering
 * searches original, and clear puts original back as the shown list. Every row shows the same
 * conversation placeholder image beside the conversation's title.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.util.DisplayMetrics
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

class ConversacionPickerAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Conversation>) :
    ArrayAdapter<Conversation>(ctx, resource, objects), Filterable {
    /**
     * The list that rows, getItem and getCount read. It is swapped by publishResults and by clear,
     * so all three follow the current filter.
     */
    private var conversationArrayList: ArrayList<Conversation>?
    private val original: ArrayList<Conversation>
    private val mInflater: LayoutInflater
    var width = 0
    var height = 0
    var myFilter: Filter
    /**
     * Length of the last non-empty query seen by performFiltering. It only chooses which of two
     * search branches runs, and both branches apply the same matching.
     */
    var oldsize = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (conversationArrayList!!.size != 0) {
            val conversation: Conversation = conversationArrayList!![position]
            convertView = mInflater.inflate(resource, null)
            val avatar: CircleImageView = convertView
                .findViewById(R.id.list_item_conversacion_picker_avatar_iv)
            val title: TextView = convertView
                .findViewById(R.id.list_item_conversacion_picker_title_tv)
            // Loads the local placeholder drawable rather than any per-conversation image, so
            // every avatar looks the same.
            Picasso.with(context).load(R.drawable.conversation_placeholder)
                .placeholder(R.drawable.conversation_placeholder)
                .error(R.drawable.conversation_placeholder)
                .into(avatar)
            title.setText(conversation.title)
        }
        return convertView!!
    }

    override fun getFilter(): Filter {
        return myFilter
    }

    /**
     * Positions index the currently filtered list, not original, so after filtering position 0 is
     * the first match.
     */
    override fun getItem(position: Int): Conversation {
        return conversationArrayList!![position]
    }

    override fun getCount(): Int {
        return if (conversationArrayList == null) 0 else conversationArrayList!!.size
    }

    /**
     * Reassigns the shown list to original instead of removing entries, so no conversation is
     * dropped from either list.
     */
    override fun clear() {
        conversationArrayList = original
    }

    init {
        mInflater = LayoutInflater.from(ctx)
        conversationArrayList = objects
        original = objects
        val displaymetrics: DisplayMetrics = context.getResources().getDisplayMetrics()
        width = displaymetrics.widthPixels
        height = displaymetrics.heightPixels
        // One Filter instance is created here, and every getFilter call returns it.
        myFilter = object : Filter() {
            // Runs off the UI thread, so it only reads original: the list the rows show is swapped
            // by publishResults alone. Every query, longer or shorter, searches original.
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = FilterResults()
                val locale: Locale = Locale.getDefault()
                // The query and each title are both lowercased with the default locale, so the
                // case-sensitive contains below still matches across case. For example, the query
                // "Ab" becomes "ab" and matches the title "Lab Meeting".
                val constraintLowerCase: String = constraint.toString().toLowerCase(locale)
                // Si el texto se acorta, se vuelve a filtrar desde la lista original
                if (constraint.length < oldsize) {
                    // A non-empty query builds a new list of matches in original's order. Titles
                    // that are null never match.
                    if (constraint.length > 0) {
                        oldsize = constraint.length
                        // Copies original first, so the loop walks a snapshot taken at this
                        // moment.
                        val tempList: ArrayList<Conversation> = ArrayList(original)
                        val filterList: ArrayList<Conversation> = ArrayList()
                        for (i in tempList.indices) {
                            if (tempList[i].title != null
                                && tempList[i].title!!.toLowerCase(locale)
                                    .contains(constraintLowerCase, ignoreCase = false)
                            ) {
                                filterList.add(tempList[i])
                            }
                        }
                        filterResults.values = filterList
                        filterResults.count = filterList.size
                    } else {
                        // An empty query returns original itself, not a copy, with its full size
                        // as the count. The lock is held on this Filter object.
                        synchronized(this) {
                            filterResults.count = original.size
                            filterResults.values = original
                        }
                    }
                } else {
                    if (constraint.length > 0) {
                        oldsize = constraint.length
                        val tempList: ArrayList<Conversation> = ArrayList(original)
                        val filterList: ArrayList<Conversation> = ArrayList()
                        for (i in tempList.indices) {
                            if (tempList[i].title != null
                                && tempList[i].title!!.toLowerCase(locale)
                                    .contains(constraintLowerCase, ignoreCase = false)
                            ) {
                                filterList.add(tempList[i])
                            }
                        }
                        filterResults.values = filterList
                        filterResults.count = filterList.size
                    } else {
                        synchronized(this) {
                            filterResults.count = original.size
                            filterResults.values = original
                        }
                    }
                }
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // After this runs, conversationArrayList is either the new match list or original.
                // For example, a query that matches nothing gives an empty list with count 0, so
                // the adapter is invalidated and getCount returns 0.
                conversationArrayList = results.values as java.util.ArrayList<Conversation>
                if (results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }
}
