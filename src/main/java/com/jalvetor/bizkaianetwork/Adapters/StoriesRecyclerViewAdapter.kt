/*
 * Shows stories as circular thumbnails in a RecyclerView and opens a detail screen when one is
 * tapped. onBindViewHolder loads each story's small photo with Picasso, hides two coloured layouts
 * for stories already read, and stores the Story in the row's tag. One click listener shared by
 * all rows reads that tag back and starts StoryDetalle, so the tag must be set while binding
 * before any click can work.
 */
package com.jalvetor.bizkaianetwork.Adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.jalvetor.bizkaianetwork.Activities.StoryDetalle
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Model.Story
import com.jalvetor.bizkaianetwork.R

import de.hdodenhof.circleimageview.CircleImageView

class StoriesRecyclerViewAdapter  constructor(private val activity: Activity, private val values: List<Story>) : RecyclerView.Adapter<StoriesRecyclerViewAdapter.ViewHolder>() {

    private val onClickListener: View.OnClickListener
    private var lastBoundPosition : Int? = null

    init {
        onClickListener = View.OnClickListener { v ->
            Globals.story = v.tag as Story
            val intent = Intent(v.context, StoryDetalle::class.java)
            v.context.startActivity(intent)
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image : CircleImageView = view.findViewById<View>(R.id.list_item_story_iv) as CircleImageView
        val white : LinearLayout = view.findViewById<View>(R.id.list_item_story_white_ll) as LinearLayout
        val blue : LinearLayout = view.findViewById<View>(R.id.list_item_story_blue_ll) as LinearLayout
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_story, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows are never recycled, so a row hidden for a read story is never reused for an unread
        // one, which has no branch that makes the layouts visible again.
        holder.setIsRecyclable(false)
        val item = values[position]
        Picasso.with(activity)
            .load(item.photo_small_url)
            .placeholder(R.drawable.story_placeholder)
            .error(R.drawable.story_placeholder)
            .into(holder.image)

        if (item.is_read) {
            holder.white.visibility = View.GONE
            holder.blue.visibility = View.GONE
        }

        with(holder.itemView) {
            tag = item
            // Only records the latest bound position; nothing in this adapter reads it.
            lastBoundPosition = position
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount() = values.size
}
