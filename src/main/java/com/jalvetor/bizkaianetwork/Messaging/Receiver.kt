package com.jalvetor.bizkaianetwork.Messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.jalvetor.bizkaianetwork.Global.Globals

/** Gets the "firebase-event" broadcasts of the messaging services and keeps the new token. */
class Receiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra("token") ?: return
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", token).apply()
        Globals.token = token
    }
}
