/*
 * Shows the help screen: after onCreate sets the layout, onResume finds the toolbar, titles it and
 * wires four rows. Three rows open the same web address with ACTION_VIEW, and the contact row
 * offers an email chooser. A label shows a fixed version text followed by the build time,
 * formatted by DateConversion. The base context is wrapped by LocaleHelper before any resources
 * are read, so titles and labels follow the app's chosen language.
 */
package com.jalvetor.bizkaianetwork.Activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.jalvetor.bizkaianetwork.BuildConfig
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.DateConversion
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

class Ayuda : AppCompatActivity() {
    var toolbar: Toolbar? = null

    /**
     * Wrapping the context here, before onCreate runs, means every later getString call reads from
     * the context that LocaleHelper.onAttach returns.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ayuda)
    }

    /**
     * All lookups and listeners are redone on each resume, so the layout set in onCreate must
     * contain every id used below.
     */
    override fun onResume() {
        super.onResume()
        toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolbar)
        toolbar!!.title = resources.getString(R.string.t_ayuda)
        findViewById<LinearLayout>(R.id.a_ayuda_faq).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal"))) }
        findViewById<LinearLayout>(R.id.a_ayuda_aviso).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal"))) }
        findViewById<LinearLayout>(R.id.a_ayuda_acerca_de).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/legal"))) }
        findViewById<LinearLayout>(R.id.a_ayuda_contacto).setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("info@app.example"))
            emailIntent.type = "message/rfc822"
            // If no app can handle the chooser, startActivity throws ActivityNotFoundException,
            // which becomes a short toast instead of a crash.
            try {
                startActivity(Intent.createChooser(emailIntent, "Send email using..."))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(this@Ayuda, "No email clients installed.", Toast.LENGTH_SHORT).show()
            }
        }
        val version = findViewById<TextView>(R.id.a_ayuda_version_tv)
        // Integer division by 1000 drops the last three digits, e.g. 1,700,000,123,456 becomes
        // 1,700,000,123, and getMidDateTime formats that value with this activity as context.
        version.text = "V. 3.0.2   " + DateConversion.getMidDateTime(this, (BuildConfig.buildTime.time / 1000))
    }
}
