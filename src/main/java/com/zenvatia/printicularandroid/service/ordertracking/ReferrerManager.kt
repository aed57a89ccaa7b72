/*
 * Records attribution data. initInstallReferrer connects to the Play install referrer client once
 * per install, parses the referrer query, adds its timestamps, records the result and may set the
 * order's promotion. recordPushNotificationData records notification data the same way.
 * recordAttribution writes each source as one encoded query string in the attribution preferences
 * and logs an analytics event.
 */
package com.zenvatia.printicularandroid.service.ordertracking

import android.app.Application
import android.content.Context
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import timber.log.Timber

/**
 * Records where the user came from: the Play install referrer (read once per install) and the data
 * of push notifications. Each record is kept in the attribution preferences under its source name
 * and reported to analytics. A promotion named by the install referrer goes to the order.
 */
class ReferrerManager(
    private val application: Application,
    private val referrerClientFactory: (Context) -> InstallReferrerClient
) {

    fun initInstallReferrer() {
        val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The flag is set only after a successful read, so a referrer that was unavailable or
        // failed to load is tried again on the next call.
        if (prefs.getBoolean(KEY_INSTALL_REFERRER_READ, false)) {
            return
        }
        val client = referrerClientFactory(application)
        try {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            val details = client.installReferrer
                            val referrer = details.installReferrer.orEmpty()
                            // Parsed parameters come first and the three fixed keys are added
                            // after them, so the fixed keys win on a clash. For example,
                            // "utm_source=google&promotion_id=SPRING" yields five entries:
                            // utm_source, promotion_id and the three fixed ones.
                            val data = parseReferrer(referrer) + mapOf(
                                "install_referrer" to referrer,
                                "referrer_click_timestamp" to details.referrerClickTimestampSeconds.toString(),
                                "install_begin_timestamp" to details.installBeginTimestampSeconds.toString()
                            )
                            recordAttribution(INSTALL_REFERRER_SOURCE, data)
                            applyPromotion(data)
                            // This line is reached only if recording and the promotion step did
                            // not throw. An exception skips it, so the next call reads the
                            // referrer again.
                            prefs.edit().putBoolean(KEY_INSTALL_REFERRER_READ, true).apply()
                        } else {
                            Timber.w("Install referrer not available: $responseCode")
                        }
                    } catch (e: Exception) {
                        Timber.e(e, "Install referrer could not be read")
                    } finally {
                        // The connection is closed after every setup result: OK, not OK or
                        // throwing.
                        client.endConnection()
                    }
                }

                // The disconnect is only logged; nothing reconnects here.
                override fun onInstallReferrerServiceDisconnected() {
                    Timber.w("Install referrer service disconnected")
                }
            })
        } catch (e: Exception) {
            Timber.e(e, "Install referrer connection failed")
        }
    }

    fun recordPushNotificationData(sourceName: String, data: Map<String, String>) {
        recordAttribution(sourceName, data)
    }

    private fun recordAttribution(sourceName: String, data: Map<String, String>) {
        // Keys and values are percent-encoded, so a "&" or "=" inside them cannot break the
        // record; for example, {a: "x y"} becomes "a=x%20y". A new record for the same source
        // replaces the old one, and the analytics event carries only the source name and the entry
        // count.
        val record = data.entries.joinToString("&") { "${Uri.encode(it.key)}=${Uri.encode(it.value)}" }
        application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(sourceName, record)
            .apply()
        (application as? PrinticularApplication)?.analyticsTracker?.logEvent(
            AnalyticsInterface.Category.DEBUG,
            AnalyticsInterface.SubCategory.INFO,
            "attribution_recorded",
            sourceName,
            data.size
        )
    }

    /**
     * A referrer that names a promotion hands it to the order, unless the order has one already;
     * the first screen then loads it.
     */
    private fun applyPromotion(data: Map<String, String>) {
        // promotion_id is preferred over deep_link_sub1. When neither key is present, the order is
        // left untouched.
        val promotionId = data["promotion_id"] ?: data["deep_link_sub1"] ?: return
        val order = PrinticularApplication.getPrinticularOrder()
        if (order.promoId == null) {
            order.promoId = promotionId
        }
    }

    /**
     * The referrer is a query string, e.g. "utm_source=google&utm_medium=cpc".
     */
    private fun parseReferrer(referrer: String): Map<String, String> {
        // A placeholder scheme and host let Uri read the referrer as a query. Values come back
        // decoded, a repeated name keeps its first value, a name without a value maps to an empty
        // string, and an empty referrer yields no entries.
        val uri = Uri.parse("https://referrer?$referrer")
        return uri.queryParameterNames.associateWith { uri.getQueryParameter(it).orEmpty() }
    }

    companion object {
        private const val PREFS_NAME = "attribution"
        private const val KEY_INSTALL_REFERRER_READ = "install_referrer_read"
        private const val INSTALL_REFERRER_SOURCE = "Install Referrer"

        @JvmField
        val defaultReferrerClientFactory: (Context) -> InstallReferrerClient = { context ->
            InstallReferrerClient.newBuilder(context).build()
        }
    }
}
