package com.jalvetor.bizkaianetwork.Utils

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.Messaging.DeleteTokenService

object LoginAttempt {

    /** Forgets the stored user, so Splash opens Login next time, and renews the push token. */
    fun Logout(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().also {
            for (key in arrayOf("id", "email", "name", "avatar_image_url", "avatar_image_thumb_url", "auth_token")) it.remove(key)
            it.apply()
        }
        Globals.usuario = null
        Globals.authToken = null
        context.startService(Intent(context, DeleteTokenService::class.java))
    }
}
