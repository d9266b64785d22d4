/*
 * Renders notification feed rows, each showing the feed's HTML text with its links drawn without
 * underline, plus an avatar image and a title taken from the data block that matches the feed's
 * type. getView inflates a fresh row from the given layout resource and parses the text into a
 * Spannable. It then adds a no-underline span over each link and loads the avatar through Picasso,
 * using a placeholder and error drawable chosen by type. The conversation, resource, project and
 * interest types each read their own data field, and the code expects that field to be non-null
 * for its type.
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
import com.jalvetor.bizkaianetwork.Model.NotificationFeed
import com.jalvetor.bizkaianetwork.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * getItem and getCount read arrayList, which is the same list object handed to ArrayAdapter, so
 * any change made to that list is seen by both.
 */
class NotificactionFeedsAdapter(ctx: Context, private val resource: Int, objects: ArrayList<NotificationFeed>) : ArrayAdapter<NotificationFeed>(ctx, resource, objects) {
    private val mInflater: LayoutInflater =  LayoutInflater.from(ctx)
    private val arrayList : ArrayList<NotificationFeed>
    private val original : ArrayList<NotificationFeed>
    var width: Int = 0
    var height: Int = 0
    var oldsize : Int = 0


    init {
        arrayList = objects
        original = objects
        val dm = context.resources.displayMetrics
        width = dm.widthPixels
        height = dm.heightPixels
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (arrayList.size!=0) {
            var feed = arrayList[position]
            // A new row is inflated on every call and convertView is ignored, so no text, image or
            // title carries over from a recycled row.
            convertView = mInflater.inflate(resource, null)

            val avatar: CircleImageView = convertView.findViewById(R.id.list_item_notification_feed_avatar_iv)
            val title: TextView = convertView.findViewById(R.id.list_item_notification_feed_title_tv)
            val descripcion: TextView = convertView.findViewById(R.id.list_item_notification_feed_descripcion_tv)

            // Links in the text are drawn without underline
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices take the single-argument
                // fromHtml below, with the same span handling.
                // The cast relies on fromHtml returning a mutable spannable so that extra spans
                // can be added.
                var spannable: Spannable = Html.fromHtml(feed.text, Html.FROM_HTML_MODE_COMPACT) as Spannable;
                // Collects every link the HTML parser turned into a URLSpan, across the whole
                // text.
                var urls =
                    spannable.getSpans(0, spannable.length, URLSpan::class.java)
                for (span: URLSpan in urls) {
                    // This span only switches off underlining in the paint used for its range.
                    val noUnderlineSpan :UnderlineSpan = object : UnderlineSpan(){
                        override fun updateDrawState(tp: TextPaint) {
                            tp.isUnderlineText = false;
                        }
                    }
                    // The span covers exactly the link's start and end, so the link keeps its
                    // URLSpan and only its underline is turned off.
                    spannable.setSpan(noUnderlineSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
                }
                descripcion.text = spannable;

            } else {
                var spannable: Spannable = Html.fromHtml(feed.text) as Spannable;
                var urls =
                    spannable.getSpans(0, spannable.length, URLSpan::class.java)
                for (span: URLSpan in urls) {
                    val noUnderlineSpan :UnderlineSpan = object : UnderlineSpan(){
                        override fun updateDrawState(tp: TextPaint) {
                            tp.isUnderlineText = false;
                        }
                    }
                    spannable.setSpan(noUnderlineSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
                }
                descripcion.text = spannable;
            }

            // With a null type, or a type that none of the branches below names, the avatar and
            // title stay as the layout inflates them.
            if (feed.type!=null) {
                when {
                    (feed.type=="conversation") -> {
                        // The thumbnail URL is loaded into the avatar, and the same drawable is
                        // shown while loading and when the load fails.
                        Picasso.with(context).load(feed.conversation_data!!.image_thumb_url).placeholder(R.drawable.conversation_placeholder).error(R.drawable.conversation_placeholder).into(avatar)
                        title.text = feed.conversation_data!!.title
                    }
                    (feed.type=="resource") -> {
                        // The ten checks are separate ifs on the resource type id, so at most one
                        // of them matches, and "other" reuses the generic placeholder. An id not
                        // listed here loads no image, while the title below is still set in every
                        // case.
                        if (feed.resource_data!!.type_data!!.id =="product")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.product_resource_placeholder).error(R.drawable.product_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="event")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.event_resource_placeholder).error(R.drawable.event_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="professional")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.professional_resource_placeholder).error(R.drawable.professional_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="challenge")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.challenge_resource_placeholder).error(R.drawable.challenge_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="grant")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.grant_resource_placeholder).error(R.drawable.grant_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="tool")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.tool_resource_placeholder).error(R.drawable.tool_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="news")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.news_resource_placeholder).error(R.drawable.news_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="organization")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.organization_resource_placeholder).error(R.drawable.organization_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="generic")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.generic_resource_placeholder).error(R.drawable.generic_resource_placeholder).into(avatar)
                        if (feed.resource_data!!.type_data!!.id =="other")  Picasso.with(context).load(feed.resource_data!!.image_thumb_url).placeholder(R.drawable.generic_resource_placeholder).error(R.drawable.generic_resource_placeholder).into(avatar)
                        title.text = feed.resource_data!!.name
                    }
                    (feed.type=="project") -> {
                        Picasso.with(context).load(feed.project_data!!.image_thumb_url).placeholder(R.drawable.project_placeholder).error(R.drawable.project_placeholder).into(avatar)
                        title.text = feed.project_data!!.name
                    }
                    (feed.type=="interest") -> {
                        // Interest feeds load a local drawable rather than a URL, so the avatar is
                        // always the notification placeholder.
                        Picasso.with(context).load(R.drawable.notification_placeholder).placeholder(R.drawable.notification_placeholder).error(R.drawable.notification_placeholder).into(avatar)
                        title.text = feed.interest_data!!.title
                    }
                }
            }
        }
        return convertView!!
    }

    override fun getItem(position: Int): NotificationFeed {
        return arrayList[position]
    }

    override fun getCount(): Int {
        return arrayList.size
    }
}
