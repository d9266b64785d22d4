/*
 * Displays the story held in a global. The toolbar title is set once in onCreate, and onResume
 * loads the large photo and rebuilds a text list with a bold title followed by one entry per story
 * action. Each text view opens its own web URL in an external viewer via ACTION_VIEW. Because
 * onResume clears the container before adding views, returning to the screen rebuilds the list
 * instead of appending duplicates.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import com.jalvetor.bizkaianetwork.Global.Globals.story
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

class StoryDetalle : AppCompatActivity() {
    var toolbar: Toolbar? = null

    /**
     * Routes the base context through LocaleHelper.onAttach, so resources resolve through the
     * returned context.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_story_detalle)

        toolbar = this.findViewById(R.id.tool_bar)
        // story!! throws if no story was set before this activity started.
        toolbar!!.title = story!!.title
        setSupportActionBar(toolbar)
    }

    override fun onResume() {
        super.onResume()
        val iv = this.findViewById<ImageView>(R.id.a_story_detail_iv)
        // centerCrop fills the image view and crops whatever overflows it.
        Glide.with(this).load(story!!.photo_large_url).centerCrop().into(iv)
        val ll = this.findViewById<LinearLayout>(R.id.a_story_detail_ll)
        val titleTV = TextView(applicationContext)
        titleTV.text = story!!.title
        titleTV.setTypeface(null, Typeface.BOLD)
        titleTV.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorWhite))
        // Tapping the title opens the story's own web_url.
        titleTV.setOnClickListener{
            val url = story!!.web_url
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        ll.removeAllViews()
        ll.addView(titleTV)
        for (value in story!!.actions){
            val tv = TextView(applicationContext)
            tv.text = value.title
            tv.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorWhite))
            val params = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // A 50 px top margin separates each action from the item above it.
            params.setMargins(0,50,0,0)
            tv.layoutParams = params
            tv.setOnClickListener{
                val url = value.web_url
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            ll.addView(tv)
        }
    }

}
