/*
 * Shows activity feed entries in a list. Each row is inflated from the given layout and filled
 * with an avatar, title and description taken from the data block that matches the entry's
 * item_type. getView, getItem and getCount all read the list captured at construction. Avatars
 * load through Picasso with a placeholder chosen by item type, or by resource type for resources.
 * Resource descriptions are parsed as HTML, and their links are restyled to drop the underline
 * before being shown.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.UnderlineSpan
import android.text.style.URLSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Model.ActivityItem
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class ActivityItemsAdapter(ctx: Context, private val resource: Int, objects: ArrayList<ActivityItem>) :
    ArrayAdapter<ActivityItem>(ctx, resource, objects) {
    /**
     * Holds the same list instance as original and as the constructor's objects. Rows, getItem and
     * getCount all read from it.
     */
    private val arrayList: ArrayList<ActivityItem>?
    private val original: ArrayList<ActivityItem>
    private val mInflater: LayoutInflater
    /**
     * Screen width and height in pixels, read once in init from the display metrics.
     */
    var width = 0
    var height = 0
    var oldsize = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // When the list is empty nothing is inflated, and the view passed in is returned as it
        // came.
        if (arrayList!!.size != 0) {
            val item: ActivityItem = arrayList[position]
            // A fresh row is inflated on every call, so any field not set below keeps the layout's
            // own value rather than one left by an earlier row.
            convertView = mInflater.inflate(resource, null)
            val avatar: CircleImageView = convertView.findViewById(R.id.list_item_activity_item_avatar_iv)
            val title: TextView = convertView.findViewById(R.id.list_item_activity_item_title_tv)
            val descripcion: TextView = convertView.findViewById(R.id.list_item_activity_item_descripcion_tv)
            // At most one of the item_type checks can match. The data block for that type is
            // dereferenced with !!, so an entry must carry the block that matches its item_type.
            if (item.item_type == "conversation") {
                // Conversation rows take title and description as plain text, with one placeholder
                // used for both loading and error.
                Picasso.with(context).load(item.conversation_data!!.image_thumb_url)
                    .placeholder(R.drawable.conversation_placeholder)
                    .error(R.drawable.conversation_placeholder)
                    .into(avatar)
                title.setText(item.conversation_data!!.title)
                descripcion.setText(item.conversation_data!!.description)
            }
            if (item.item_type == "resource") {
                // Each resource type id picks its own placeholder, shown both while loading and
                // when the image fails. For example, id "event" shows event_resource_placeholder
                // until image_thumb_url loads. An id outside this set loads no image, leaving the
                // layout's own avatar.
                if (item.resource_data!!.type_data!!.id.equals("product")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.product_resource_placeholder)
                        .error(R.drawable.product_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("event")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.event_resource_placeholder)
                        .error(R.drawable.event_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("professional")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.professional_resource_placeholder)
                        .error(R.drawable.professional_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("challenge")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.challenge_resource_placeholder)
                        .error(R.drawable.challenge_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("grant")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.grant_resource_placeholder)
                        .error(R.drawable.grant_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("tool")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.tool_resource_placeholder)
                        .error(R.drawable.tool_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("news")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.news_resource_placeholder)
                        .error(R.drawable.news_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("organization")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.organization_resource_placeholder)
                        .error(R.drawable.organization_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("opportunity")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.opportunity_resource_placeholder)
                        .error(R.drawable.opportunity_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("other")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.other_resource_placeholder)
                        .error(R.drawable.other_resource_placeholder)
                        .into(avatar)
                }
                if (item.resource_data!!.type_data!!.id.equals("job")) {
                    Picasso.with(context).load(item.resource_data!!.image_thumb_url)
                        .placeholder(R.drawable.job_resource_placeholder)
                        .error(R.drawable.job_resource_placeholder)
                        .into(avatar)
                }
                // The resource name goes in as plain text; only the description below is parsed as
                // HTML.
                title.setText(item.resource_data!!.name)

                // Preparar cadena con tipo - html
                val descripcionHTML: Spanned = Html.fromHtml(item.resource_data!!.description, Html.FROM_HTML_MODE_LEGACY)
                // Quitar el subrayado de los enlaces web en la descripción
                val descripcionHTMLSpan: Spannable = descripcionHTML as Spannable
                // The cast above needs fromHtml's result to accept new spans, because spans are
                // added to it below. The search runs over the whole text, from 0 to its length,
                // and collects every link span.
                val urls: Array<URLSpan> = descripcionHTMLSpan.getSpans(
                    0, descripcionHTMLSpan.length,
                    URLSpan::class.java
                )
                for (span in urls) {
                    // An UnderlineSpan whose draw-state update clears the underline flag instead
                    // of setting it. Laid over exactly the link's start and end, it removes the
                    // link's underline, while the URLSpan itself stays in the text.
                    val noUnderlineSpan = object : UnderlineSpan() {
                        override fun updateDrawState(textPaint: TextPaint) {
                            textPaint.setUnderlineText(false)
                        }
                    }
                    descripcionHTMLSpan.setSpan(
                        noUnderlineSpan, descripcionHTMLSpan.getSpanStart(span),
                        descripcionHTMLSpan.getSpanEnd(span), 0
                    )
                }
                descripcion.setText(descripcionHTMLSpan)
            }
            // Project rows read name and description from project_data, the same way conversation
            // rows read title and description.
            if (item.item_type == "project") {
                Picasso.with(context).load(item.project_data!!.image_thumb_url)
                    .placeholder(R.drawable.project_placeholder)
                    .error(R.drawable.project_placeholder)
                    .into(avatar)
                title.setText(item.project_data!!.name)
                descripcion.setText(item.project_data!!.description)
            }
            // Interest rows set only the title. The description keeps whatever text the freshly
            // inflated layout holds.
            if (item.item_type == "interest") {
                Picasso.with(context).load(item.interest_data!!.image_thumb_url)
                    .placeholder(R.drawable.interest_placeholder)
                    .error(R.drawable.interest_placeholder)
                    .into(avatar)
                title.setText(item.interest_data!!.title)
            }
        }
        return convertView!!
    }

    override fun getItem(position: Int): ActivityItem {
        // Indexes the list directly, so position must lie in 0 until getCount().
        return arrayList!![position]
    }

    override fun getCount(): Int {
        // Reports zero when the list is null and its size otherwise. getView and getItem instead
        // assume the list is non-null.
        return if (arrayList == null) 0 else arrayList.size
    }

    init {
        mInflater = LayoutInflater.from(ctx)
        // arrayList and original are both set to objects, the caller's list itself with no copy
        // made, so changes the caller makes to that list show up in the rows.
        arrayList = objects
        original = objects
        val displaymetrics: DisplayMetrics = context.getResources().getDisplayMetrics()
        width = displaymetrics.widthPixels
        height = displaymetrics.heightPixels
    }
}
