/*
 * Turns Firebase Cloud Messaging callbacks into local notifications and push-token registrations
 * with the Printicular SDK. onMessageReceived makes sure the shared channel exists through
 * createChannel and records attribution data through recordPushNotificationData. It then builds a
 * tap intent that opens AdLandingActivity when the data carries an AdFlowCategory, and the app's
 * launch activity otherwise. onNewToken registers the token on the IO-backed scope, which
 * onDestroy cancels, so a registration still running when the service is destroyed is abandoned.
 * SDK registration errors and attribution parsing errors are logged and sent to the application's
 * analytics tracker.
 */
package com.zenvatia.printicularandroid.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.core.type.TypeReference
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.adlanding.view.AdLandingActivity
import com.zenvatia.printicularandroid.util.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

class FirebasePushService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, so later token
     * registrations can still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * Shows a notification for a received message when notifications are enabled.
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notificationManager = NotificationManagerCompat.from(this)

        // Data-only messages and users with notifications turned off get nothing: the method
        // returns before any channel, attribution record or intent is created.
        if (
            remoteMessage?.notification == null ||
            !notificationManager.areNotificationsEnabled()
        ) {
            return
        }

        // Runs on every message, so the channel exists before the builder below posts to the same
        // ID.
        createChannel(notificationManager, applicationContext)

        // A blank or whitespace-only title falls back to the app label. For example, a title of "
        // " trims to "" and is replaced.
        val title = remoteMessage
            .notification
            ?.title
            ?.takeIf { it.trim().isNotNullOrEmpty() }
            ?: applicationContext.packageManager.getApplicationLabel(applicationInfo).toString()

        val message = remoteMessage.notification?.body
        val adFlowCategory = remoteMessage.data["AdFlowCategory"]

        // Runs before the permission check, so attribution is recorded even when no notification
        // ends up being shown.
        recordPushNotificationData(remoteMessage)

        val intent = if (!adFlowCategory.isNullOrBlank()) {
            Intent(this, AdLandingActivity::class.java).apply {
                putExtra("AdFlowCategory", adFlowCategory)
            }
        } else {
            packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        }

        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK drops the
        // existing task, so a tap starts from the chosen screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK

        // The request code is the category's hash, so different categories get separate pending
        // intents. Messages with the same category, or with none (code 0), share one, and
        // FLAG_UPDATE_CURRENT overwrites its extras.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (API 31)
            PendingIntent.getActivity(
                this,
                adFlowCategory?.hashCode() ?: 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            // Below API 31 the pending intent is also one-shot, so it can fire only once.
            PendingIntent.getActivity(
                this,
                adFlowCategory?.hashCode() ?: 0,
                intent,
                PendingIntent.FLAG_ONE_SHOT or
                        PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Must match the channel ID created in createChannel.
        val foregroundNotificationChannelId = getString(R.string.foreground_notification_id)
        val builder = NotificationCompat.Builder(this, foregroundNotificationChannelId).apply {
            setContentTitle(title)
            setContentText(message)
            setSmallIcon(R.drawable.ic_status_bar)
            color = ContextCompat.getColor(applicationContext, R.color.colorNotification)
            setAutoCancel(true)
            setContentIntent(pendingIntent)
            setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Tagging by messageId with a fixed id of 0 gives each distinct message its own
            // notification. A repeated tag replaces the earlier notification.
            notificationManager.notify(
                remoteMessage.messageId,
                0,
                builder.build()
            )
        }
    }

    /**
     * Registers the new token with the Printicular SDK.
     *
     * @param token The new token
     */
    override fun onNewToken(token: String) {
        Timber.i("New FirebaseInstanceId: $token")

        scope.launch {
            val sharedPreferences = application.getSharedPreferences(
                "com.galvaren.photoprintsplus",
                Context.MODE_PRIVATE
            )

            try {
                val tokenData = PrinticularSDK.shared(sharedPreferences).registerPushNotification(token)

                // A null result is neither logged nor reported.
                if (tokenData != null) {
                    Timber.i(
                        "Register New FirebaseInstanceId successfully, fcm: ${tokenData.fcmToken} " +
                                "device: ${tokenData.deviceId}"
                    )
                }
            } catch (error: PrinticularSdkError) {
                // Only PrinticularSdkError is caught here; its code and message go to analytics.
                val analyticsTracker = (application as PrinticularApplication).analyticsTracker

                Timber.w(
                    "Register new FirebaseInstanceId failed, ${error.msg}"
                )
                analyticsTracker.logError(
                    event = "register_new_fcm_error",
                    pageGroup = "PrinticularApplication",
                    pageClass = null,
                    errorCode = error.code,
                    errorDescription = error.msg
                )
            }
        }
    }

    private fun recordPushNotificationData(remoteMessage: RemoteMessage) {
        try {
            // Data entries go in first and notification entries second, so putAll lets a
            // notification-derived key overwrite a data key of the same name.
            val pushNotificationData = mutableMapOf<String, String>().apply {
                // Parse the data from the push notification.
                val parsedData = JsonUtils.parseAttributionData(remoteMessage.data, null, false)
                putAll(parsedData)

                // Parse the data coming in the `notification` child object.
                remoteMessage.notification?.let {
                    // Converts the notification object into a map with the SDK's Jackson mapper,
                    // so the same parser can read both sources.
                    val notificationMap = CronetServiceGenerator.objectMapper.convertValue(
                        remoteMessage.notification,
                        object : TypeReference<Map<String, Any>>() {}
                    )
                    val notificationData = JsonUtils.parseAttributionData(notificationMap, null, false)
                    putAll(notificationData)
                }
            }

            // Remove any keys without a value.
            val data = pushNotificationData.filter {
                // For example, a key mapped to "" is dropped before recording.
                it.value.isNotNullOrEmpty()
            }

            (application as? PrinticularApplication)?.referrerManager?.recordPushNotificationData(
                sourceName = "Firebase Push Service",
                data = data
            )
        } catch (error: Exception) {
            // Any exception is swallowed here, so a malformed payload never stops the notification
            // from being shown.
            Timber.e(
                error,
                "Error parsing Firebase remoteMessage data for attribution."
            )
            (application as? PrinticularApplication)?.analyticsTracker?.logError(
                event = "firebase_push_notification_parsing_failed",
                pageGroup = "Firebase Push Service",
                pageClass = null,
                errorCode = null,
                errorDescription = error.message
            )
        }
    }

    companion object {
        @JvmStatic
        fun createChannel(
            notificationManager: NotificationManagerCompat,
            context: Context
        ) {
            // High importance lets these notifications appear as heads-up alerts.
            val mChannel = NotificationChannel(
                context.getString(R.string.foreground_notification_id),
                context.getString(R.string.foreground_notification_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(mChannel)
        }
    }
}
