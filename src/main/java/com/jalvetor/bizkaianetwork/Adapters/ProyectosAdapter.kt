package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Project
import com.jalvetor.bizkaianetwork.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

/**
 * Filterable adapter whose filter searches the list given at construction; only publishResults,
 * on the UI thread, swaps the list the rows are read from.
 */
class ProyectosAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Project>) : ArrayAdapter<Project>(ctx, resource, objects), Filterable {
    private val mInflater: LayoutInflater
    private var arrayList: ArrayList<Project>? = objects
    var width: Int = 0
    var height: Int = 0
    private val original: ArrayList<Project>
    var oldsize: Int = 0
    var myFilter: Filter = object : Filter() {
        // Matching is a case-insensitive substring test on name under the default locale, and
        // projects with a null name never match. Every query searches the full list, so "bilb"
        // after "bil" and "bao" after "bil" both find all their matches.
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            val results = ArrayList<Project>()

            val userLocale = Locale.getDefault()
            // A shorter query than the previous one restarts filtering from the full list
            if (constraint.length < oldsize) {
                // The previous results are not used because a shorter query can match projects
                // they excluded.
                if (constraint.length > 0) {
                    oldsize = constraint.length
                    val list = ArrayList<Project>(original)
                    for (project in list) {
                        if (project.name != null) {
                            if (project.name!!.lowercase(userLocale).contains(constraint.toString().lowercase(userLocale))) {
                                results.add(project)
                            }
                        }
                    }
                    filterResults.values = results
                    filterResults.count = results.size
                } else synchronized(this) {
                    // An empty query publishes the full list itself rather than a copy.
                    filterResults.count = original.size
                    filterResults.values = original
                }
            } else {
                if (constraint.length > 0) {
                    oldsize = constraint.length
                    // arrayList holds the last published results, which a query that does not
                    // extend the previous one must not narrow, so the full list is searched.
                    val list = ArrayList<Project>(original)
                    for (project in list) {
                        if (project.name != null) {
                            if (project.name!!.lowercase(userLocale).contains(constraint.toString().lowercase(userLocale))) {
                                results.add(project)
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

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The published list becomes the one the rows are read from.
            arrayList = results.values as ArrayList<Project>
            if (results.count > 0) {
                this@ProyectosAdapter.notifyDataSetChanged()
            } else {
                // When nothing matches, observers are invalidated instead of told the data
                // changed.
                this@ProyectosAdapter.notifyDataSetInvalidated()
            }
        }
    }


    init {
        mInflater = LayoutInflater.from(ctx)
        original = objects

        val displayMetrics = context.getResources().displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels

    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // With an empty list the incoming view is returned unchanged, so it must not be null.
        if (!this.arrayList!!.isEmpty()) {

            val proyecto = arrayList!![position]

            // A new row is inflated on every call, so no state from a recycled row carries over.
            convertView = mInflater.inflate(resource, null)

            /*
             Carga la miniatura del proyecto
              */

            val projectPic = convertView!!.findViewById<CircleImageView>(R.id.list_item_project_iv)

            Picasso.with(context).load(proyecto.image_thumb_url)
                .placeholder(R.drawable.project_placeholder)
                .error(R.drawable.project_placeholder)
                .into(projectPic);

            /*
             Carga el título del proyecto
              */

            val title = convertView.findViewById(R.id.list_item_project_title_tv) as TextView
            title.text = proyecto.name

            /*
             Carga la descripción del proyecto
              */
            val body = convertView.findViewById(R.id.list_item_project_body_tv) as TextView
            body.text = Html.fromHtml(proyecto.description, Html.FROM_HTML_MODE_LEGACY)

        }
        return convertView!!
    }

    override fun getFilter(): Filter {
        return myFilter
    }


    override fun getItem(position: Int): Project? {
        return this.arrayList!![position]
    }

    override fun getCount(): Int {
        return if (arrayList == null) 0 else arrayList!!.size
    }

    override fun clear() {
        // Restores the unfiltered list rather than emptying it, and sends no change notification.
        arrayList = original
    }
}
