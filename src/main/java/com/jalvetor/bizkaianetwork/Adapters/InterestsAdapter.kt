/*
 * Shows interests as rows with a round thumbnail and a title. getView inflates a new row on each
 * call, sets the title, and asks Picasso to load image_thumb_url into the CircleImageView.
 * interest_placeholder is shown while the image loads and stays if loading fails. Unlike the other
 * list adapters here, this one leaves the row count to ArrayAdapter.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Interest
import com.jalvetor.bizkaianetwork.R
import de.hdodenhof.circleimageview.CircleImageView

class InterestsAdapter(ctx: Context, private val resource: Int, objects: ArrayList<Interest>) : ArrayAdapter<Interest>(ctx, resource, objects), Filterable {

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    var oldsize: Int = 0
    private val arrayList: ArrayList<Interest>
    private val original: ArrayList<Interest>
    var width: Int? = null
    var height: Int? = null

    init {

        this.arrayList = objects
        this.original = objects

        // Screen width and height in pixels are read once at construction, so they do not follow
        // later rotations.
        val displaymetrics = context.resources.displayMetrics
        this.width = displaymetrics.widthPixels
        this.height = displaymetrics.heightPixels
    }

    override fun getItem(position: Int): Interest? {
        return arrayList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (arrayList.size!= 0) {

            val actual_interest = arrayList[position]

            convertView = mInflater.inflate(resource, null)

            val avatarIV = convertView.findViewById<CircleImageView>(R.id.list_item_interest_iv)

            // Placeholder and error image are the same drawable, so a row looks the same while
            // loading as after a failed download.
            Picasso.with(context)
                    .load(actual_interest.image_thumb_url)
                    .placeholder(R.drawable.interest_placeholder)
                    .error(R.drawable.interest_placeholder)
                    .into(avatarIV)


            val titleTW = convertView.findViewById<TextView>(R.id.list_item_interest_title_tv)

            titleTW.text = actual_interest.title

        }


        return convertView!!
    }

}
