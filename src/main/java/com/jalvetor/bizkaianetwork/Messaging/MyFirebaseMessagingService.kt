/*
 * Handles FCM callbacks. On a new token, it broadcasts the token locally, stores it in the default
 * SharedPreferences under "token" and copies it into Globals.token. On a message with a
 * notification payload, it posts a system notification that opens Splash. It then records the
 * message's data "identifier" under a preference key chosen by the "subject" value, so the app can
 * later tell which conversation, project or resource the push referred to. Messages without a
 * notification payload are ignored.
 */
package com.jalvetor.bizkaianetwork.Messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalvetor.bizkaianetwork.Global.Globals
import com.jalvetor.bizkaianetwork.R
import com.jalvetor.bizkaianetwork.Splash

class MyFirebaseMessagingService : FirebaseMessagingService() {

    public override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The "firebase-event" broadcast carries the token in its "token" extra, so receivers get
        // the value without reading preferences.
        sendRegistrationToServer(token)

        // save new token to SharedPreferences
        val preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        preferencesEditor.putString("token", token)
        preferencesEditor.apply()

        // retrieve token from SharedPreferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // apply() updates the in-memory preferences at once, so this read already returns the new
        // token while the disk write may still be pending.
        Globals.token = prefs.getString("token", null)
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a notification payload.
        val notification = remoteMessage.getNotification()
        // For data-only messages, nothing is shown and no push_*_id preference is written.
        if (notification != null) {
            Log.d(TAG, "Message Notification Body: " + notification.getBody())
            sendNotification(remoteMessage)
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message received.
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.getNotification()
        val intent = Intent(this, Splash::class.java)
        // With CLEAR_TOP, if Splash is already in the task, the activities above it are closed
        // when it is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Every notification builds an equal PendingIntent with request code 0, so all of them
        // share one. FLAG_IMMUTABLE stops the receiving side from altering its intent.
        val pendingIntent = PendingIntent.getActivity(
            this,    /*Request code*/
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, "channel_id")
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notification))
            .setSmallIcon(R.drawable.notification)
            .setContentTitle(notification!!.getTitle())
            .setContentText(notification.getBody())
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26 (O). Creating "channel_id" on every message
        // again leaves an existing channel's importance as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("channel_id", "Default channel", NotificationManager.IMPORTANCE_DEFAULT))
        }

        // Because the id is always 0, each new push replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build())

        // remember which item the push refers to
        if (remoteMessage.data != null) {
            val data = remoteMessage.data
            val subject = data["subject"]
            val id = data["identifier"]
            if(subject != null){
                if(subject == "conversation"){

                    val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val preferencesEditor = prefs.edit()
                    preferencesEditor.putString("push_conversation_id", id)
                    preferencesEditor.apply()

                }
                if(subject == "project"){

                    val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val preferencesEditor = prefs.edit()
                    preferencesEditor.putString("push_project_id", id)
                    preferencesEditor.apply()

                }
                if(subject == "resource"){

                    val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val preferencesEditor = prefs.edit()
                    preferencesEditor.putString("push_resource_id", id)
                    preferencesEditor.apply()

                }
            }
        }

    }


    /**
     * The token leaves this method only as a LocalBroadcastManager broadcast, which reaches
     * receivers in this process alone.
     */
    private fun sendRegistrationToServer(token: String) {
        val intent = Intent("firebase-event")
        intent.putExtra("token", token)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
