/*
 * Lists relationship titles and narrows them with a text filter. The constructor's list is held
 * twice: original stays the full set, while arrayList is what getCount, getItem and getView read.
 * The filter builds its matches from original on the filter's worker thread. publishResults then
 * swaps arrayList and tells the list view to redraw, and clear points arrayList back at original.
 * oldsize carries the length of the last non-empty constraint between filter runs.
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

import com.jalvetor.bizkaianetwork.Model.Relationship
import com.jalvetor.bizkaianetwork.R

import java.util.Locale

class RelationshipAdapter (ctx: Context, private val resource: Int, objects: ArrayList<Relationship>) : ArrayAdapter<Relationship>(ctx, resource, objects), Filterable {
    private val mInflater: LayoutInflater

    /**
     * Starts as the same object as original; after filtering it may be a new list of matches or
     * original again.
     */
    private var arrayList: ArrayList<Relationship>?
    private val original: ArrayList<Relationship>
    var myFilter : Filter
    var width: Int = 0
    var height: Int = 0
    /**
     * Length of the last non-empty constraint; an empty constraint leaves it unchanged.
     */
    var oldsize: Int = 0

    init {
        mInflater = LayoutInflater.from(ctx)
        arrayList = objects
        original = objects
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
        myFilter = object : Filter(){
            // Case is ignored by lowercasing both sides with the default locale. The constraint
            // "AB" becomes "ab", so the title "Socio Abierto" matches and "Grupo" does not. Null
            // titles never match.
            override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
                val filterResults = Filter.FilterResults()
                val locale = Locale.getDefault()
                // A shorter constraint than the last one restarts filtering from the full list
                if (constraint.length < oldsize) {
                    if (constraint.isNotEmpty()) {
                        oldsize = constraint.length

                        // The loop walks a snapshot of original rather than the list itself.
                        val copy = ArrayList(original)
                        val constraintList = ArrayList<Relationship>()
                        for (relationship in copy) {
                            if (relationship.title != null) {
                                if (relationship.title!!.toLowerCase(locale).contains(constraint.toString().toLowerCase(locale))) {
                                    constraintList.add(relationship)

                                }
                            }
                        }
                        filterResults.values = constraintList
                        filterResults.count = constraintList.size
                    } else {
                        // An empty constraint returns original itself, not a copy, so the whole
                        // list shows again.
                        synchronized(this) {
                            filterResults.count = original.size
                            filterResults.values = original
                        }
                    }

                } else {
                    // A constraint at least as long as the previous one searches original too: one
                    // that does not extend the previous, e.g. "abd" after "abc", can match titles
                    // the previous results left out.
                    if (constraint.isNotEmpty()) {
                        oldsize = constraint.length

                        val copy = ArrayList(original)
                        val constraintList = ArrayList<Relationship>()
                        for  (relationship in copy) {
                            if (relationship.title != null) {
                                if (relationship.title!!.toLowerCase(locale).contains(constraint.toString().toLowerCase(locale))) {
                                    constraintList.add(relationship)

                                }
                            }
                        }
                        filterResults.values = constraintList
                        filterResults.count = constraintList.size
                    } else {
                        synchronized(this) {
                            filterResults.count = original.size
                            filterResults.values = original
                        }
                    }
                }

                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // publishResults runs on the UI thread. The cast holds because every branch of
                // performFiltering stores an ArrayList of Relationship.
                arrayList = results.values as ArrayList<Relationship>
                // With no matches the adapter reports its data as invalidated instead of changed.
                if (results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (arrayList!!.size != 0) {
            val relationship = arrayList!![position]

            // A new row is inflated on each call, so convertView passes through as given only when
            // the list is empty.
            convertView = mInflater.inflate(resource, null)

            // relationship title
            val relationshipTV = convertView.findViewById<TextView>(R.id.list_item_relationship_title_tv)
            relationshipTV.text = relationship.title
        }
        return convertView!!
    }

    override fun getFilter(): Filter {
        return myFilter
    }

    /**
     * This replaces ArrayAdapter's clear, which would empty the list it was given. That list is
     * original, so emptying it would lose the full set. Here clear only resets the shown list and
     * does not notify the view.
     */
    override fun clear() {
        arrayList = original
    }

    override fun getItem(position: Int): Relationship {
        return arrayList!![position]
    }

    override fun getCount(): Int {
        return arrayList?.size ?: 0
    }

}
