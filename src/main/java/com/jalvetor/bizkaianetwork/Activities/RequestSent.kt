package com.jalvetor.bizkaianetwork.Activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Utils.LocaleHelper

/**
 * Tells the user that the sign-up request was sent and the ecosystem has to validate it. The legal
 * link shows only when Signup passed "ecosystem_legal".
 */
class RequestSent : AppCompatActivity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_sent)

        val legal = intent.getStringExtra("ecosystem_legal")
        val legalTextView = findViewById<TextView>(R.id.a_request_sent_legal_tv)
        if (legal != null) {
            legalTextView.visibility = View.VISIBLE
            legalTextView.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(legal)))
            }
        }
    }
}
