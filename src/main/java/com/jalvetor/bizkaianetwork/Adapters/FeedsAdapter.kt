/*
 * Renders each Feed as a list row with a round avatar, a title and an HTML description whose links
 * are drawn without underline. getView inflates the row layout, parses reason_description into a
 * Spannable, then branches on the item's type string. That type decides which nested payload
 * supplies the image URL and the title, and which placeholder drawable Picasso shows while loading
 * or after a failed load. getItem and getCount read the constructor list directly, and the same
 * list is handed to ArrayAdapter, so both views of the data stay in step.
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
import com.jalvetor.bizkaianetwork.Model.Feed
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

/**
 * resource is the row layout id inflated for every item, and arrayList is kept by reference rather
 * than copied, so changes made to it by the owner show up after the adapter is notified.
 */
class FeedsAdapter(ctx: Context,
                   private val resource: Int,
                   private val arrayList: ArrayList<Feed>
): ArrayAdapter<Feed>(ctx, resource, arrayList) {

    private val mInflater: LayoutInflater = LayoutInflater.from(ctx)
    private val original: ArrayList<Feed> = arrayList
    var oldsize: Int = 0

    var width: Int
    var height: Int

    init {
        val displayMetrics = context.resources.displayMetrics
        width = displayMetrics.widthPixels
        height = displayMetrics.heightPixels
    }

    /**
     * Builds a fresh row for position by filling three views from the Feed at that index; which
     * image and title appear depends on item.type and, for resources, on type_data.id.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var cv = convertView
        if(arrayList.size != 0){

            val item = arrayList[position]
            // A new row is inflated on every call instead of recycling convertView, so views never
            // carry visibility, text or images over from another item and nothing has to be reset
            // here.
            cv = mInflater.inflate(resource, null)

            val avatarIv = cv.findViewById<CircleImageView>(R.id.list_item_feed_avatar_iv)
            val titleTv = cv.findViewById<TextView>(R.id.list_item_feed_title_tv)
            val descTv = cv.findViewById<TextView>(R.id.list_item_feed_descripcion_tv)

            // Html.FROM_HTML_MODE_LEGACY exists only from API 24, so older devices take the
            // single-argument fromHtml; both branches then strip link underlines the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {


                // The cast assumes the parsed result is also Spannable, which lets extra spans be
                // added in place without copying the text.
                val currentText = Html.fromHtml(item.reason_description, Html.FROM_HTML_MODE_LEGACY) as Spannable
                val urls = currentText.getSpans(0, currentText.length, URLSpan::class.java)

                // Each URLSpan range gets an extra UnderlineSpan added after it whose draw step
                // turns underlining off, so links keep their colour and click handling but show no
                // underline.
                for (span in urls) {
                    currentText.setSpan(object : UnderlineSpan() {
                        override fun updateDrawState(textPaint: TextPaint) {
                            textPaint.isUnderlineText = false
                        }
                    }, currentText.getSpanStart(span), currentText.getSpanEnd(span), 0)
                }

                descTv.text = currentText

            } else {

                // Same parsing and span handling as above, using the pre-API-24 overload.
                val currentText = Html.fromHtml(item.reason_description) as Spannable
                val urls = currentText.getSpans(0, currentText.length, URLSpan::class.java)

                for (span in urls) {
                    currentText.setSpan(object : UnderlineSpan() {
                        override fun updateDrawState(textPaint: TextPaint) {
                            textPaint.isUnderlineText = false
                        }
                    }, currentText.getSpanStart(span), currentText.getSpanEnd(span), 0)
                }

                descTv.text = currentText

            }

            // Conversation
          if(item.type!=null) {
              // Only the five type strings checked below set the avatar and title; a null or
              // unknown type leaves both as the freshly inflated layout shows them, while the
              // description is still filled in.
              if (item.type == "conversation") {
                  // The matching payload is assumed present for its type; a conversation feed with
                  // a null conversation_data throws here.
                  var conversation = item.conversation_data!!
                  Picasso.with(context)
                          .load(conversation.image_thumb_url)
                          .placeholder(R.drawable.conversation_placeholder)
                          .error(R.drawable.conversation_placeholder)
                          .into(avatarIv)
                    titleTv.text = item.conversation_data!!.title
              }

              // Recurso
              if (item.type == "resource") {
                  // For resources, type_data.id selects one of eleven placeholder drawables; an id
                  // matching none of them loads no image at all, though the title below is still
                  // set from recurso.name.
                  var recurso = item.resource_data!!

                  // Product
                  if (recurso.type_data!!.id.equals("product")) {
                      // Each Picasso call uses the same drawable as placeholder and error image,
                      // so a missing or failing thumbnail URL still leaves a type-specific icon.
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.product_resource_placeholder)
                              .error(R.drawable.product_resource_placeholder)
                              .into(avatarIv)
                  }

                  // Event
                  if (recurso.type_data!!.id.equals("event")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.event_resource_placeholder)
                              .error(R.drawable.event_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("professional")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.professional_resource_placeholder)
                              .error(R.drawable.professional_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("challenge")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.challenge_resource_placeholder)
                              .error(R.drawable.challenge_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("grant")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.grant_resource_placeholder)
                              .error(R.drawable.grant_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("tool")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.tool_resource_placeholder)
                              .error(R.drawable.tool_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("news")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.news_resource_placeholder)
                              .error(R.drawable.news_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("organization")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.organization_resource_placeholder)
                              .error(R.drawable.organization_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("opportunity")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.opportunity_resource_placeholder)
                              .error(R.drawable.opportunity_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("other")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.other_resource_placeholder)
                              .error(R.drawable.other_resource_placeholder)
                              .into(avatarIv)
                  }

                  if (recurso.type_data!!.id.equals("job")) {
                      Picasso.with(context)
                              .load(recurso.image_thumb_url)
                              .placeholder(R.drawable.job_resource_placeholder)
                              .error(R.drawable.job_resource_placeholder)
                              .into(avatarIv)
                  }

                  // The resource title is set whatever its sub-type, even when no branch above
                  // loaded an avatar.
                  titleTv.text = recurso.name
              }

              // project
              if (item.type == "project") {
                  // Projects, interests and activities follow the conversation pattern: one fixed
                  // placeholder, with the title read from the payload's name or title field.
                  var project = item.project_data!!

                  Picasso.with(context)
                          .load(project.image_thumb_url)
                          .placeholder(R.drawable.project_placeholder)
                          .error(R.drawable.project_placeholder)
                          .into(avatarIv)

                    titleTv.text = item.project_data!!.name
              }

              // interest
              if (item.type == "interest") {
                  var interest = item.interest_data

                  Picasso.with(context)
                          .load(interest!!.image_thumb_url)
                          .placeholder(R.drawable.interest_placeholder)
                          .error(R.drawable.interest_placeholder)
                          .into(avatarIv)

                    titleTv.text = item.interest_data!!.title
              }

              // activity
              if (item.type == "activity") {
                  var activity = item.activity_data

                  Picasso.with(context)
                          .load(activity!!.image_thumb_url)
                          .placeholder(R.drawable.activity_placeholder)
                          .error(R.drawable.activity_placeholder)
                          .into(avatarIv)

                  titleTv.text = item.activity_data!!.title
              }
          }
        }

        // After the list has been non-empty this is the newly inflated row; only for an empty list
        // is convertView returned, and a null one would throw.
        return cv!!
    }

    /**
     * Reads straight from the constructor list so that the Feed given to callers matches the row
     * getView drew for the same position.
     */
    override fun getItem(position: Int): Feed {
        return arrayList[position]
    }

    /**
     * The row count comes from the same list getView indexes, so positions passed to getView stay
     * in range.
     */
    override fun getCount(): Int {
        return arrayList.size
    }


}
