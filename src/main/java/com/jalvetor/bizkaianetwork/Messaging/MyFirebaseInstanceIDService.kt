package com.jalvetor.bizkaianetwork.Messaging

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.jalvetor.bizkaianetwork.Global.Globals

class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    public override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Receivers registered with LocalBroadcastManager for "firebase-event" inside this app get
        // the token in the "token" extra.
        sendRegistrationToServer(token)

        // save new token to SharedPreferences
        val preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        preferencesEditor.putString("token", token)
        preferencesEditor.apply()

        // retrieve token from SharedPreferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // apply() updates the in-memory preferences at once, so this read returns token even before
        // the disk write finishes.
        Globals.token = prefs.getString("token", null)
    }

    private fun sendRegistrationToServer(token: String) {
        val intent = Intent("firebase-event")
        intent.putExtra("token", token)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "MyFirebaseIIDService"
    }
}
