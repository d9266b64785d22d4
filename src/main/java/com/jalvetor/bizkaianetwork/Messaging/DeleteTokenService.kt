/*
 * Replaces the app's Firebase instance ID and its FCM token on an IntentService worker thread.
 * onHandleIntent deletes the current instance ID, clears the stored token, and then requests a new
 * instance ID, storing its token once that request succeeds. Both helpers use the default
 * SharedPreferences under the key "token", the same key the messaging services write.
 */
package com.jalvetor.bizkaianetwork.Messaging

import android.app.IntentService
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.google.firebase.iid.FirebaseInstanceId

import java.io.IOException

class DeleteTokenService : IntentService(TAG) {

    companion object {
        val TAG = DeleteTokenService::class.java.simpleName
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            getTokenFromPrefs()
            // deleteInstanceId blocks and can throw IOException, which is why it sits in the try
            // block and runs off the main thread.
            FirebaseInstanceId.getInstance().deleteInstanceId()
            // Clearing the key now means that, until a new token arrives, readers see "" instead
            // of the deleted token.
            saveTokenToPrefs("")
            getTokenFromPrefs()
            FirebaseInstanceId.getInstance().getToken()
            // This listener runs later and asynchronously, possibly after onHandleIntent has
            // returned. A failure of this task is not caught by the IOException handler below.
            FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener { instanceIdResult ->
                        val newToken = instanceIdResult.token
                        Log.e("newToken", newToken)
                        saveTokenToPrefs(newToken)
                    }


        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    // save token to SharedPreferences
    private fun saveTokenToPrefs(_token: String?) {
        Toast.makeText(
            this, "TOKEN" + _token,
            Toast.LENGTH_SHORT
        ).show()
        // Access Shared Preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val preferencesEditor = prefs.edit()
        preferencesEditor.putString("token", _token)
        preferencesEditor.apply()
    }

    // retrieve token from SharedPreferences
    private fun getTokenFromPrefs(): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return prefs.getString("token", null)
    }
}
