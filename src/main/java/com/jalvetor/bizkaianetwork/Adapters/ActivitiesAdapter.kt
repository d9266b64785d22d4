/*
 * Binds a list of Activity objects to list rows that show an avatar, a title and an HTML
 * description. getItem, getCount and getView all read arrayList, the list handed to the
 * constructor, so they agree on bounds. For each row, getView inflates a fresh layout and parses
 * the description as HTML. It turns off the underline on every link span and has Picasso load the
 * item's thumbnail URL, with a bundled placeholder.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.Activity
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class ActivitiesAdapter : ArrayAdapter<Activity> {

    private val mInflater: LayoutInflater
    private var arrayList: ArrayList<Activity> = ArrayList()
    private var original: ArrayList<Activity> = ArrayList()
    private var resource: Int = 0
    var width: Int = 0
    var height: Int = 0
    var oldsize: Int = 0

    /**
     * Indexes arrayList directly, so a position outside its range throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Activity {
        return arrayList[position]
    }

    /**
     * Taking the count from arrayList keeps it in step with getItem and getView, which index the
     * same list.
     */
    override fun getCount(): Int {
        return arrayList.size

    }

    constructor(ctx: Context, resource: Int, objects: ArrayList<Activity>) :
            super(ctx, resource, objects) {
        mInflater = LayoutInflater.from(ctx)
        this.resource = resource
        // arrayList and original both refer to the caller's list object, not to copies, so changes
        // the caller makes to that list reach the rows.
        this.arrayList = objects
        this.original = objects

        // Screen width and height in pixels are read once at construction and are not refreshed
        // later.
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if (arrayList.size != 0) {
            val item = arrayList[position]

            // A new row is inflated on each call instead of reusing convertView. With a null
            // parent, the root layout params from the XML are not applied.
            convertView = mInflater.inflate(resource, null)

            var activity_avatar: CircleImageView = convertView.findViewById(R.id.list_item_activity_avatar_iv)
            var activity_title = convertView.findViewById<View>(R.id.list_item_activity_title_tv) as TextView
            var activity_description = convertView.findViewById<View>(R.id.list_item_activity_descripcion_tv) as TextView


            // The two-argument fromHtml exists only from API 24; FROM_HTML_MODE_LEGACY
            // matches the one-argument form used below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Para Android 7 o mayor
                val text = Html.fromHtml(item.description, Html.FROM_HTML_MODE_LEGACY)

                // The cast depends on fromHtml returning a Spannable, and would throw
                // ClassCastException otherwise. The spans added below change this same object in
                // place.
                val spannable = text as Spannable
                // For each link span, an UnderlineSpan covering the same start and end is added.
                // Its updateDrawState sets underlining to false for that range, while the URLSpan
                // itself is left in place.
                for (u in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                    spannable.setSpan(object : UnderlineSpan() {
                        override fun updateDrawState(tp: TextPaint) {
                            tp.setUnderlineText(false)
                        }
                    }, spannable.getSpanStart(u),
                            spannable.getSpanEnd(u),
                            0)
                }

                activity_description.text = spannable
            } else {
                // Para Android 6 o menor
                val text = Html.fromHtml(item.description)

                // Same link handling as the API 24 branch; only the fromHtml call differs.
                val spannable = text as Spannable
                for (u in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
                    spannable.setSpan(object : UnderlineSpan() {
                        override fun updateDrawState(tp: TextPaint) {
                            tp.setUnderlineText(false)
                        }
                    }, spannable.getSpanStart(u),
                            spannable.getSpanEnd(u),
                            0)
                }

                activity_description.text = spannable
            }

            activity_title.text = item.title

            // The thumbnail comes from the item's URL. The bundled activity drawable shows while
            // it downloads and stays if the load fails.
            Picasso.with(context).load(item.image_thumb_url) // this is your url
                    .placeholder(R.drawable.activity_placeholder)               // show a placeholder during data download
                    .error(R.drawable.activity_placeholder)
                    .into(activity_avatar)
        }

        return convertView!!
    }
}
