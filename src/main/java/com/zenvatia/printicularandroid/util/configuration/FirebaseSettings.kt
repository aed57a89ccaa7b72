/*
 * Reads feature flags and tuning values from Firebase Remote Config and reports each value read to
 * the app's analytics tracker. Every getter fetches its key from
 * FirebaseRemoteConfig.getInstance(), passes the key and the value's string form to
 * logConfiguration, then returns the value, sometimes after reshaping it. The shared
 * SET_LOGGED_ITEM set makes each key reach analytics only once until resetLoggingStatus clears it,
 * while reLogPreviousResults reports every recorded key again. Callers must pass a Context whose
 * applicationContext is a PrinticularApplication, because logging casts to it.
 */
package com.zenvatia.printicularandroid.util.configuration

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import timber.log.Timber

object FirebaseSettings {
    /**
     * Keys already sent to analytics; logConfiguration adds to it and resetLoggingStatus empties
     * it. It is a plain HashSet shared by every caller, with no locking.
     */
    private val SET_LOGGED_ITEM = HashSet<String>()
    private const val GA_CONFIGURATION = "Configuration"

    private const val ENABLE_UPSELL_FRAGMENT = "enable_upsell_fragment"
    private const val ENABLE_LOW_RES_WARNING = "enable_low_res_warning"
    private const val DISPLAY_MAP_LETTERS = "display_map_letters"
    private const val ENABLE_HORIZONTAL_CATEGORY_SCROLL = "enable_horizontal_category_scroll"
    private const val ENABLE_PRICE_DISPLAY = "enable_price_display"
    private const val ENABLE_DESIGNER_PRINT_PRODUCTS = "enable_designer_print_products"
    private const val MINIMUM_DISPLAYED_CATEGORIES = "minimum_displayed_categories"
    private const val HIDDEN_PRODUCTS_IDS = "hidden_product_ids"
    private const val ENABLE_CREATIVE_PRODUCT_SELECTOR = "enable_creative_product_selector"
    private const val COOL_DOWN_PERIOD = "order_cool_down"
    private const val ENABLE_ONLINE_DEPOSIT = "enable_online_deposit"
    private const val ENABLE_CARD_UI = "enable_card_ui"
    private const val UPSELL_DATA = "upsell_data"
    private const val PRODUCT_VARIANT = "product_variant"
    private const val ENABLE_SHIPPING_OPTIONS = "enable_shipping_options"
    private const val PHOTO_SOURCE_ARRANGEMENT = "photo_source_arrangement"
    private const val SPECIAL_PRODUCT_STORE_DISTANCE = "android_spprod_store_distance"
    private const val AI_TRANSFORM_MAX_ATTEMPTS = "ai_transform_max_attempts"
    private const val AI_TRANSFORM_WINDOW_SECONDS = "ai_transform_window_seconds"
    private const val ENABLE_AUTO_CROP = "android_enable_auto_crop"
    private const val ENABLE_VIBRATION = "android_enable_vibration"
    private const val ADD_MORE_PHOTOS_MODE = "android_add_more_photos_enabled"
    private const val DISABLE_PRODUCT_CATEGORY = "android_disable_product_category"
    private const val PREVIEW_DIALOG_BACKGROUND = "preview_dialog_bg"

    /**
     * After this, the next read of each key is reported to analytics again.
     */
    fun resetLoggingStatus() {
        SET_LOGGED_ITEM.clear()
    }

    fun getAddMorePhotosMode(context: Context): Int {
        val result = FirebaseRemoteConfig.getInstance().getLong(ADD_MORE_PHOTOS_MODE)
        logConfiguration(context, ADD_MORE_PHOTOS_MODE, result.toString(), false)
        // The Long is narrowed with toInt, which keeps only the low 32 bits.
        return result.toInt()
    }

    fun getAiTransformMaxAttempts(context: Context): Long {
        val result = FirebaseRemoteConfig.getInstance().getLong(AI_TRANSFORM_MAX_ATTEMPTS)
        logConfiguration(context, AI_TRANSFORM_MAX_ATTEMPTS, result.toString(), false)
        return result
    }

    fun getAiTransformAttemptWindow(context: Context): Long {
        val result = FirebaseRemoteConfig.getInstance().getLong(AI_TRANSFORM_WINDOW_SECONDS)
        logConfiguration(context, AI_TRANSFORM_WINDOW_SECONDS, result.toString(), false)
        return result
    }

    fun isServiceFeeEnabled(context: Context):Boolean {
        var result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_ONLINE_DEPOSIT)
        val prefs = context.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
        // A missing FirstAppOpenVersion entry yields null, which turns the fee off below.
        val data = prefs.getString("FirstAppOpenVersion", null)
        // Users whose first opened version was below 20.0.0 never get the service fee
        result = (  data != null  &&  result  &&  data != "Below 20.0.0"  )
        // The combined result is logged, not the raw remote flag.
        logConfiguration(context, ENABLE_ONLINE_DEPOSIT, result.toString(), false)
        return result
    }

    @Suppress("unused")
    fun reLogPreviousResults(context: Context) {
        // Each key is read back with getString, so the raw remote text is logged. For derived
        // values this can differ from the first log: the service-fee key is re-sent as the bare
        // flag, and the special-product distance key as a number rather than true/false.
        // ignoreBlocker true forces the event even though the key is already in the set.
        for (configKey in SET_LOGGED_ITEM) {
            val result = FirebaseRemoteConfig.getInstance().getString(configKey)
            logConfiguration(context, configKey, result, true)
        }
    }

    fun getHiddenProductIds(context: Context): List<String> {
        val ids = FirebaseRemoteConfig.getInstance().getString(HIDDEN_PRODUCTS_IDS)
        logConfiguration(context, HIDDEN_PRODUCTS_IDS, ids, false)
        // Entries are not trimmed, so "12, 34" gives "12" and " 34". An empty remote string gives
        // a one-item list holding "", not an empty list.
        return ids.split(",")
    }

    fun enableCreativeProductSelector(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_CREATIVE_PRODUCT_SELECTOR)
        logConfiguration(context, ENABLE_CREATIVE_PRODUCT_SELECTOR, result.toString(), false)
        return result
    }

    fun getMinimumDisplayedCategories(context: Context): Long {
        var result = FirebaseRemoteConfig.getInstance().getLong(MINIMUM_DISPLAYED_CATEGORIES)
        logConfiguration(context, MINIMUM_DISPLAYED_CATEGORIES, result.toString(), false)
        // Analytics has already received the raw value. A zero or negative value is then returned
        // as Integer.MAX_VALUE, e.g. 0 becomes 2147483647.
        if (result<=0) {
            result=Integer.MAX_VALUE.toLong()
        }
        return result
    }

    fun enableCardUi(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_CARD_UI)
        logConfiguration(context, ENABLE_CARD_UI, result.toString(), false)
        return result
    }

    fun enableHorizontalCategoryScroll(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_HORIZONTAL_CATEGORY_SCROLL)
        logConfiguration(context, ENABLE_HORIZONTAL_CATEGORY_SCROLL, result.toString(), false)
        return result
    }

    fun enablePriceDisplay(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_PRICE_DISPLAY)
        logConfiguration(context, ENABLE_PRICE_DISPLAY, result.toString(), false)
        return result
    }


    fun getCoolDownPeriod(context: Context): Long {
        val result = FirebaseRemoteConfig.getInstance().getLong(COOL_DOWN_PERIOD)
        logConfiguration(context, COOL_DOWN_PERIOD, result.toString(), false)
        return result
    }

    fun getProductVariantTag(context: Context): String? {
        var result: String? = FirebaseRemoteConfig.getInstance().getString(PRODUCT_VARIANT)
        // Both an empty string and the literal text "null" become null, and null is also what gets
        // logged.
        if (result == "null" || result == "") {
            result = null
        }
        logConfiguration(context, PRODUCT_VARIANT, result, false)
        return result
    }

    fun getUpsellJson(context: Context): String {
        val result = FirebaseRemoteConfig.getInstance().getString(UPSELL_DATA)
        logConfiguration(context, UPSELL_DATA, result, false)
        return result
    }

    fun displayMapLetters(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(DISPLAY_MAP_LETTERS)
        logConfiguration(context, DISPLAY_MAP_LETTERS, result.toString(), false)
        return result
    }

    fun enableUpsellFragment(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_UPSELL_FRAGMENT)
        logConfiguration(context, ENABLE_UPSELL_FRAGMENT, result.toString(), false)
        return result
    }

    fun enableDesignerPrintProductSetting(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_DESIGNER_PRINT_PRODUCTS)
        logConfiguration(context, ENABLE_DESIGNER_PRINT_PRODUCTS, result.toString(), false)
        return result
    }

    fun isLowResWarningEnabled(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_LOW_RES_WARNING)
        logConfiguration(context, ENABLE_LOW_RES_WARNING, result.toString(), false)
        return result
    }

    fun isAutoCropEnabled(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_AUTO_CROP)
        logConfiguration(context, ENABLE_AUTO_CROP, result.toString(), false)
        return result
    }

    fun getOrderOfPhotoSources(context: Context): List<String>? {
        val arrangement = FirebaseRemoteConfig.getInstance().getString(PHOTO_SOURCE_ARRANGEMENT)
        // The empty case returns before logging, so the key stays out of SET_LOGGED_ITEM and a
        // later non-empty read is still reported.
        if (arrangement.isEmpty()) return null
        logConfiguration(context, PHOTO_SOURCE_ARRANGEMENT, arrangement, false)
        // Brackets are stripped, the text is split on commas and trailing empty entries are
        // dropped, e.g. "[a,b,]" becomes ["a","b"]. Entries are not trimmed, so "[a, b]" gives "a"
        // and " b".
        return arrangement.replace("[", "").replace("]", "").split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray().asList()
    }

    fun isVibrationsEnabled(context: Context, group: String): Boolean {
        val setting = FirebaseRemoteConfig.getInstance().getString(ENABLE_VIBRATION)
        logConfiguration(context, ENABLE_VIBRATION, setting, false)
        // "3" enables every group, and a setting equal to group enables only that group. Anything
        // else is false. Because "0" is checked first, a group named "0" is never enabled.
        return when (setting) {
            "0" -> false
            "3", group -> true
            else -> false
        }
    }

    fun isShippingOptionsEnable(context: Context): Boolean {
        val result = FirebaseRemoteConfig.getInstance().getBoolean(ENABLE_SHIPPING_OPTIONS)
        logConfiguration(context, ENABLE_SHIPPING_OPTIONS, result.toString(), false)
        return result
    }

    fun isProductAvailable(context: Context, product: IProduct): Boolean {
        var disabledCategory = FirebaseRemoteConfig.getInstance().getString(DISABLE_PRODUCT_CATEGORY)
        // An empty setting becomes "-1", and that is what gets logged. An empty string would split
        // to no entries anyway, so this only hides products whose categoryId is -1.
        if (disabledCategory.isEmpty()) disabledCategory = "-1"
        logConfiguration(context, DISABLE_PRODUCT_CATEGORY, disabledCategory, false)
        val disabledCategories = disabledCategory.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (disabledId in disabledCategories) {
            // A categoryId of 0 is compared as -9999, so uncategorized products are hidden only
            // when -9999 is listed. Each entry is trimmed and parsed, and a non-numeric entry
            // makes toInt throw NumberFormatException. Example: setting "5, 12" with categoryId 12
            // returns false.
            if ((if (product.categoryId != 0) product.categoryId else -9999) == disabledId.trim { it <= ' ' }.toInt()) {
                return false
            }
        }
        return true
    }

    fun isSpecialProductStoreSearchEnabled(context: Context): Boolean {
        // The distance getter logs this same key first and records it, so the boolean logged below
        // normally reaches only Timber as "Already logged".
        val distance = getSpecialProductStoreDistance(context)
        // Only a positive distance enables the search, e.g. 0.0 gives false and 2.5 gives true.
        val enabled = distance > 0
        logConfiguration(context, SPECIAL_PRODUCT_STORE_DISTANCE, enabled.toString(), false)
        return enabled
    }

    fun getSpecialProductStoreDistance(context: Context): Double {
        val distance = FirebaseRemoteConfig.getInstance().getDouble(SPECIAL_PRODUCT_STORE_DISTANCE)
        logConfiguration(context, SPECIAL_PRODUCT_STORE_DISTANCE, distance.toString(), false)
        return distance
    }

    fun getPreviewDialogBackgroundColorString(context: Context): String {
        val colorString = FirebaseRemoteConfig.getInstance().getString(PREVIEW_DIALOG_BACKGROUND)
        logConfiguration(context, PREVIEW_DIALOG_BACKGROUND, colorString, false)
        return colorString
    }

    /**
     * Sends a REMOTE_CONFIG analytics event with the key and the unaltered result. logString feeds
     * only Timber: "-", ",", "." and "#" become underscores there, e.g.
     * "android_spprod_store_distance_2.5" becomes "android_spprod_store_distance_2_5".
     */
    private fun logConfiguration(context: Context, key: String, result: String?, ignoreBlocker: Boolean) {
        val logString = (key + "_" + result).replace("[-,.#]".toRegex(), "_")
        // add is evaluated before the ||, so the key is recorded even on a forced re-log. A false
        // from add means the key was already reported.
        if (SET_LOGGED_ITEM.add(key) || ignoreBlocker) {
            (context.applicationContext as PrinticularApplication).getAnalyticsTracker().logEvent(AnalyticsInterface.Category.CONFIGURATION,
                    AnalyticsInterface.SubCategory.REMOTE_CONFIG,
                    key,
                    result,
                    null)
            Timber.d("Configuration $logString")
        } else {
            Timber.d("Already logged: Configuration $logString")
        }
    }
}
