/*
 * Lists resources as rows with a thumbnail, title, HTML description and mentor icon, and narrows
 * them by name as the user types. The constructor's list is kept as original and shared with
 * ArrayAdapter, while recursoArrayList is the list that rows, counts and items are read from. The
 * filter builds its results from original off the UI thread, then publishResults swaps
 * recursoArrayList and notifies the list view. Each row's placeholder image is chosen from the
 * resource's type_data id.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Recurso
import com.jalvetor.bizkaianetwork.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

/**
 * Filterable adapter for resources. The filter searches the list given at construction; only
 * publishResults, on the UI thread, swaps the list the rows are read from.
 */
class RecursosAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Recurso>) : ArrayAdapter<Recurso>(ctx, resource, objects), Filterable {
    /**
     * Built once in init from the constructor's context and reused to inflate every row.
     */
    private val mInflater: LayoutInflater
    /**
     * Starts as the same list as original; publishResults replaces it with each filter result, and
     * clear points it back at original.
     */
    private var recursoArrayList: ArrayList<Recurso>? = objects
    var width: Int = 0
    var height: Int = 0
    /**
     * The same list object passed to ArrayAdapter, so changes the caller makes to it show up in
     * every later search.
     */
    private val original: ArrayList<Recurso>
    /**
     * Length of the last non-empty query; an empty query leaves it unchanged. After "eve" it is 3,
     * so "ev" (length 2) takes the shorter-query branch and sets it to 2.
     */
    var oldsize: Int = 0
    var myFilter: Filter = object : Filter() {
        // Matching is a case-insensitive substring test on name under the default locale, and
        // resources with a null name never match. Every query searches the full list, so "even"
        // after "eve" and "feria" after "eve" both find all their matches.
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            val results = ArrayList<Recurso>()

            // Both the query and every name are lowercased under this locale, so "FERIA" matches a
            // name such as "Gran feria".
            val userLocale = Locale.getDefault()
            // A shorter query than the previous one restarts filtering from the full list
            if (constraint.length < oldsize) {
                // The previous results are not used because a shorter query can match resources
                // they excluded.
                if (constraint.length > 0) {
                    oldsize = constraint.length
                    val list = ArrayList<Recurso>(original)
                    for (recurso in list) {
                        if (recurso.name != null) {
                            if (recurso.name!!.lowercase(userLocale).contains(constraint.toString().lowercase(userLocale))) {
                                results.add(recurso)
                            }
                        }
                    }
                    filterResults.values = results
                    filterResults.count = results.size
                } else synchronized(this) {
                    filterResults.count = original.size
                    filterResults.values = original
                }
            } else {
                // Reached for a query at least as long as the previous one, including the first
                // query typed, when oldsize is still 0.
                if (constraint.length > 0) {
                    oldsize = constraint.length
                    // recursoArrayList holds the last published results, which a query that does
                    // not extend the previous one must not narrow, so the full list is searched.
                    val list = ArrayList<Recurso>(original)
                    for (recurso in list) {
                        if (recurso.name != null) {
                            if (recurso.name!!.lowercase(userLocale).contains(constraint.toString().lowercase(userLocale))) {
                                results.add(recurso)
                            }
                        }
                    }
                    filterResults.values = results
                    filterResults.count = results.size
                } else synchronized(this) {
                    filterResults.count = original.size
                    filterResults.values = original
                }
            }
            return filterResults

        }

        // Android calls this on the UI thread after performFiltering has run on a worker thread.
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The published list becomes the one the rows are read from.
            recursoArrayList = results.values as ArrayList<Recurso>
            // A result with no rows invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                this@RecursosAdapter.notifyDataSetChanged()
            } else {
                this@RecursosAdapter.notifyDataSetInvalidated()
            }
        }
    }

    init {
        mInflater = LayoutInflater.from(ctx)
        original = objects

        // The screen size in pixels is read once here into width and height.
        val displayMetrics = context.getResources().displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

    }

    /**
     * A new row view is inflated on every call, so the recycled convertView is not reused and
     * every row starts from the layout's defaults.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // Position indexes the filtered list, not the list held by ArrayAdapter.
        if (!this.recursoArrayList!!.isEmpty()) {

            val recurso = recursoArrayList!![position]

            convertView = mInflater.inflate(resource, null)

            /*
             Carga la miniatura del recurso
              */

            val resourcePic = convertView!!.findViewById(R.id.list_item_resource_iv) as CircleImageView

            // Each of the eleven type ids gets its own placeholder, shown while loading and on
            // error; an id matching none of them starts no image load, leaving the image the
            // layout declares.
            when {
                recurso.type_data!!.id == "product" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.product_resource_placeholder)
                    .error(R.drawable.product_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "event" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.event_resource_placeholder)
                    .error(R.drawable.event_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "professional" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.professional_resource_placeholder)
                    .error(R.drawable.professional_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "challenge" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.challenge_resource_placeholder)
                    .error(R.drawable.challenge_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "grant" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.grant_resource_placeholder)
                    .error(R.drawable.grant_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "tool" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.tool_resource_placeholder)
                    .error(R.drawable.tool_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "news" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.news_resource_placeholder)
                    .error(R.drawable.news_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "organization" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.organization_resource_placeholder)
                    .error(R.drawable.organization_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "job" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.job_resource_placeholder)
                    .error(R.drawable.job_resource_placeholder)
                    .into(resourcePic)
                recurso.type_data!!.id == "other" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.other_resource_placeholder)
                    .error(R.drawable.other_resource_placeholder)
                    .into(resourcePic)
                // Unlike the other types, "opportunity" uses the generic placeholder.
                recurso.type_data!!.id == "opportunity" -> Picasso.with(context).load(recurso.image_thumb_url)
                    .placeholder(R.drawable.generic_resource_placeholder)
                    .error(R.drawable.generic_resource_placeholder)
                    .into(resourcePic)
            }

            /*
             Carga el título del recurso
              */

            val title = convertView.findViewById(R.id.list_item_resource_title_tv) as TextView
            title.text = recurso.name

            /*
             Carga la descripción del recurso
              */
            val body = convertView.findViewById(R.id.list_item_resource_body_tv) as TextView
            // The description is parsed as HTML, so its tags render as formatting; the
            // FROM_HTML_MODE_LEGACY flag needs API level 24 or higher.
            body.text = Html.fromHtml(recurso.description, Html.FROM_HTML_MODE_LEGACY)

            /*
            Carga y muestra el icono de mentor
             */


            val mentor = convertView.findViewById(R.id.list_item_resource_mentor_iv) as ImageView
            // Only mentors change the icon's visibility; because the row was just inflated, other
            // rows keep the visibility set in the layout.
            if (recurso.is_mentor) {
                mentor.visibility = View.VISIBLE
            }

        }
        return convertView!!
    }

    override fun getFilter(): Filter {
        return myFilter
    }


    /**
     * Reads from the filtered list, so the same position in getItem and getView refers to the same
     * resource.
     */
    override fun getItem(position: Int): Recurso? {
        return this.recursoArrayList!![position]
    }

    /**
     * Returns 0 when no list is set, and otherwise the size of the last published results.
     */
    override fun getCount(): Int {
        return if (recursoArrayList == null) 0 else recursoArrayList!!.size
    }

    /**
     * Instead of emptying the data as ArrayAdapter's clear does, this makes the full original list
     * the row source again; it does not notify observers itself.
     */
    override fun clear() {
        recursoArrayList = original
    }
}
