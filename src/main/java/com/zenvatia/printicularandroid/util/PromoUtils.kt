package com.zenvatia.printicularandroid.util

import android.content.Context
import android.content.SharedPreferences
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PromoUtils {
    /**
     * Saves the [coupon] in the SharedPreferences. This is a way to detect if the promo coupon is already used or not.
     */
    fun addCouponToSharedPreferences(context: Context, coupon: String?) {
        // The coupon is stored as both key and value in its own preferences file, so a lookup by
        // the coupon string alone tells whether it was saved. apply() writes to disk
        // asynchronously, but reads in this process see the new value at once.
        context.getSharedPreferences(SharedPreferenceKeys.PROMO_COUPON_KEY, Context.MODE_PRIVATE)
            .edit()
            .putString(coupon, coupon)
            .apply()
    }

    /**
     * It checks if the [content] coupon has already been used.
     */
    private fun checkSharedPreferencesIfCouponIsPresent(context: Context, content: Content?): Boolean {
        val preferences = context.getSharedPreferences(SharedPreferenceKeys.PROMO_COUPON_KEY, Context.MODE_PRIVATE)
        return checkSharedPreferencesIfCouponIsPresent(preferences, content)
    }

    /**
     * It checks if the [content] coupon has already been used. It has the same logic as the above private fun
     * checkSharedPreferencesIfCouponIsPresent, but takes the [preferences] directly.
     */
    fun checkSharedPreferencesIfCouponIsPresent(preferences: SharedPreferences, content: Content?): Boolean {
        val coupon = getPromoCoupon(content)
        val storedValue = preferences.getString(coupon, null)
        // The stored value must equal the coupon, not merely exist under that key.
        return storedValue != null && storedValue == coupon
    }

    /**
     * Detects if the content is enabled based on its print services and coupon status.
     */
    fun shouldEnableContent(
        context: Context,
        content: Content?
    ): Boolean {
        return if (content == null) {
            false
        } else shouldEnableContent(context, content, null)
    }

    /**
     * Detects if the content is enabled based on its print services and coupon status.
     */
    fun shouldEnableContent(
        context: Context,
        content: Content?,
        printService: IPrintService?
    ): Boolean {
        if (content == null) {
            return false
        }
        // Content is enabled only when both hold: the print service offers it and its coupon has
        // not been recorded as used.
        val stillAvailable = checkPrintService(content, printService)
        val isUsed = checkSharedPreferencesIfCouponIsPresent(context, content)
        return stillAvailable && !isUsed
    }

    /**
     * Checks if the content is available for the print service. If the content has value and the print service list is not null it
     * detects if the [printService] is in the [Content.printServices]. Returns true if any of the mentioned conditions are not
     * present.
     */
    fun checkPrintService(content: Content?, printService: IPrintService?): Boolean {
        // A null service list or a null print service means no restriction, so the content counts
        // as available.
        if (content?.printServices != null && printService != null) {
            val list = content.printServices!!
            for (service in list) {
                // Services are matched by id, not by object identity.
                if (service.id == printService.id) {
                    return true
                }
            }
            return false
        }
        return true
    }

    fun getPromoCoupon(content: Content?): String {
        // Never returns null; content without data or a coupon code yields an empty string.
        return content?.contentData?.couponCode ?: ""
    }

    /**
     * Formats the date from String to Date.
     */
    private fun getDateFromString(dateString: String): Date {
        // The Z pattern expects a numeric offset such as +0000. Locale.US keeps parsing
        // independent of the device locale.
        val simpleDateFormat = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ",
            Locale.US
        )
        var isoDateString = dateString
        if (dateString.contains("Z")) {
            val ISOPattern = "Z"
            val RFC822Pattern = "+00:00"
            isoDateString = dateString.replace(ISOPattern, RFC822Pattern)
        }
        // parse throws ParseException when the string does not match the pattern.
        return simpleDateFormat.parse(isoDateString)
    }
}
