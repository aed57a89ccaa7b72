/*
 * Stateless helpers read and write the user's choices in SharedPreferences, resolve the current
 * country and its print-service and currency settings, and format prices and pickup times for
 * display. Category, order-type, product and print-service values live in the "General"
 * preferences file, while the favourite store sits in a separate user-details file. Print-service
 * settings are stored per country as JSON through one shared ObjectMapper, and isPickupOrder and
 * isDeliveryOrder take their defaults from them. Country lookup runs from preferences through
 * getCountryCode to getCountrySettingsByCountryCode, which groups European codes under "EU" and
 * falls back to a default.
 */
package com.zenvatia.printicularandroid.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.findEquivalentCategoryListItem
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.CategoryDeeplink
import com.zenvatia.printicularandroid.model.CategoryFlow
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.CategoryRepository
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.settings.CountrySettings
import com.zenvatia.printicularandroid.settings.CurrencySettings
import com.zenvatia.printicularandroid.settings.IPrintServiceSettings
import com.zenvatia.printicularandroid.settings.PrintServiceSettings
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale
import org.joda.time.DateTime

object GeneralUtils {
    /**
     * Uses the first locale of the resources configuration, the user's top preferred locale;
     * getPriceString and pickupParse format with it.
     */
    fun getCurrentLocale(context: Context): Locale =
        context.resources.configuration.locales[0]

    fun showKeyboard(activity: Activity) {
        val view = activity.currentFocus
        // Without a focused view there is nothing to attach the keyboard to, so the request is
        // skipped silently.
        if (view != null) {
            val inputManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(view, 0)
        }
    }

    fun goToAppPermissionSettings(context: Context) {
        // Opens the system details screen for this package, where the user can grant permissions;
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        val appSystemSettings = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(appSystemSettings)
    }

    /**
     * "HasSelectedCountry" marks a manual country choice; getCountryCode uses it to prefer
     * "SelectedCountry" over the detected "Country" value.
     */
    fun hasSelectedCountry(sharedPreferences: SharedPreferences): Boolean =
        sharedPreferences.getBoolean("HasSelectedCountry", false)

    fun getSelectedCountryCode(sharedPreferences: SharedPreferences): String? =
        sharedPreferences.getString("SelectedCountry", null)

    fun getUsersCountryCode(sharedPreferences: SharedPreferences): String? =
        sharedPreferences.getString("Country", null)

    private fun getCountryCode(sharedPreferences: SharedPreferences): String? {
        // When the flag is set, the selected code is returned even if it is null; there is no
        // fallback to the detected code in that case.
        if (hasSelectedCountry(sharedPreferences)) {
            return getSelectedCountryCode(sharedPreferences)
        } else {
            return getUsersCountryCode(sharedPreferences)
        }

    }

    private fun getCountrySettingsByCountryCode(countryCode: String): CountrySettings {
        var mutableCountryCode : String? = countryCode
        // Only a non-empty code is considered for grouping, and it is uppercased before the lookup
        // in the list of European codes.
        if (mutableCountryCode?.let { it.isNotEmpty() } == true) {
            val EU_CODES =
                "AL AD AM AT BY BE BA BG CH CY CZ DE DK EE ES FO FI FR GE GI GR HU HR IE IS IT LT LU LV MC MK MT NO NL PL PT RO RU SI SK SM TR UA VA"
            // A code found in the space-separated list is replaced by "EU": for example "de"
            // becomes "DE", is found, and then matches the CountrySettings entry whose code is
            // "EU".
            if (EU_CODES.contains(mutableCountryCode.uppercase(Locale.getDefault()))) mutableCountryCode = "EU"
        }
        // Entries are compared by exact code. A code not mapped to "EU" keeps its original case
        // here, and anything unmatched falls back to defaultCountryEnum.
        for (countrySettings in CountrySettings.entries) {
            if (countrySettings.countryInfo.countryCode == mutableCountryCode)
                return countrySettings
        }
        return CountrySettings.defaultCountryEnum
    }

    private fun getCurrentCountryFromSharedPreferences(sharedPreferences: SharedPreferences): CountrySettings {
        val countryCode = getCountryCode(sharedPreferences)
        // A missing stored code goes straight to the default country settings.
        if (countryCode != null) {
            return getCountrySettingsByCountryCode(countryCode) ?: CountrySettings.defaultCountryEnum
        }
        return CountrySettings.defaultCountryEnum
    }

    /**
     * Reads the category id from the given general preferences and the country from the given
     * user-details preferences, then returns the matching category for that country. The -1
     * default yields null unless a category has that id.
     */
    fun getSelectedCategory(
        generalSharedPreferences: SharedPreferences,
        userDetailsSharedPreferences: SharedPreferences
    ): CategoryListItem? {
        val categoryId = generalSharedPreferences.getInt("SelectedCategoryId", -1)
        val country = getCurrentCountryFromSharedPreferences(userDetailsSharedPreferences)
        for (categoryListItem in CategoryRepository.getCategories(country))
            if (categoryListItem.id == categoryId) {
                return categoryListItem
            }
        return null
    }

    /**
     * Same lookup as the overload above, but the id comes from the "General" file and the country
     * from the context's getCurrentCountry extension.
     */
    fun getSelectedCategory(context: Context): CategoryListItem? {
        val categoryId = getSelectedCategoryId(context)
        val country = context.getCurrentCountry()
        return CategoryRepository.getCategories(country).find { categoryListItem ->
            categoryListItem.id == categoryId
        }
    }

    private fun getSelectedCategoryId(context: Context): Int {
        return context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).getInt("SelectedCategoryId", -1)
    }

    fun setSelectedCategoryId(context: Context, categoryId: Int) {
        context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).edit().putInt("SelectedCategoryId", categoryId).apply()
    }

    /**
     * The flow is kept as the enum ordinal written by setSelectedCategoryFlow; with nothing
     * stored, 0 selects the first CategoryFlow entry.
     */
    fun getSelectedCategoryFlow(context: Context): CategoryFlow {
        val categoryFlowOrdinal = context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).getInt("SelectedCategoryFlow", 0)
        return CategoryFlow.entries[categoryFlowOrdinal];
    }

    fun setSelectedCategoryFlow(context: Context, categoryFlow: CategoryFlow) {
        context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).edit().putInt("SelectedCategoryFlow", categoryFlow.ordinal).apply()
    }

    fun setPickupOrder(context: Context, isPickupOrder: Boolean) {
        context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).edit().putBoolean("IsPickupOrder", isPickupOrder).apply()
    }

    /**
     * Until setPickupOrder has stored a value, the answer follows whether pickup is available in
     * the current country's print-service settings.
     */
    fun isPickupOrder(context: Context): Boolean {
        return context.getSharedPreferences("General", Context.MODE_PRIVATE)
            .getBoolean("IsPickupOrder", getPrintServiceSettings(context).isPickupAvailable)
    }

    fun setDeliveryOrder(context: Context, isDeliveryOrder: Boolean) {
        context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).edit().putBoolean("IsDeliveryOrder", isDeliveryOrder).apply()
    }

    /**
     * Same default rule as isPickupOrder, using delivery availability instead.
     */
    fun isDeliveryOrder(context: Context): Boolean {
        return context.getSharedPreferences("General", Context.MODE_PRIVATE)
            .getBoolean("IsDeliveryOrder", getPrintServiceSettings(context).isDeliveryAvailable)
    }

    /**
     * Passing null stores null, which SharedPreferences treats as removing the key, so
     * getSelectedProductId then returns null.
     */
    fun setSelectedProductId(context: Context, productId: String?) {
        context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).edit().putString("SelectedProduct", productId).apply()
    }

    fun getSelectedProductId(context: Context): String? {
        return context.getSharedPreferences("General", Context.MODE_PRIVATE)
            .getString("SelectedProduct", null)
    }

    /**
     * Tries the SIM country first and then the network country, returning an uppercased two-letter
     * code. Any exception from the telephony calls is only printed, and every path without a
     * result logs an error to the tracker before returning null.
     */
    @SuppressLint("HardwareIds")
    fun getCountryCodeBySimAndMobileNetwork(context: Context, tracker: AnalyticsTracker): String? {
        try {
            val telephonyManager = context.getSystemService(
                Context.TELEPHONY_SERVICE
            ) as TelephonyManager

            // Get the sim country iso
            val simCountrySource = telephonyManager.simCountryIso
            if (simCountrySource != null && simCountrySource.length == 2) { // 2-letter country code
                return simCountrySource.uppercase()
            }

            // IF PHONE TYPE IS CDMA, we can't get a country code
            if (telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                // get network source country
                val networkCountrySource = telephonyManager.networkCountryIso
                if (networkCountrySource != null && networkCountrySource.length == 2) { // 2-letter country code
                    return networkCountrySource.uppercase()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Well, we gave it our best shot, but we couldn't determine the country.
        tracker.logError(
            "unable_to_get_user_country_by_sim",
            "Unable to get user country by sim or network information",
            null,
            null,
            null
        )

        return null
    }

    /**
     * One mapper serves both getPrintServiceSettings and savePrintServiceSettings, so saved JSON
     * is read back with the same configuration.
     */
    private val objectMapper = CronetServiceGenerator.getObjectMapper()

    /**
     * Looks up the JSON saved for the current country. If it is present, it is deserialised as
     * PrintServiceSettings; otherwise the country's built-in defaults are returned.
     */
    fun getPrintServiceSettings(context: Context): IPrintServiceSettings {
        val currentCountry = context.getCurrentCountry()

        val savedPrintServiceJson =
            context.getSharedPreferences("General", Context.MODE_PRIVATE).getString(
                getPrintServiceSettingsKey(currentCountry), null
            )
        if (savedPrintServiceJson != null) {
            return objectMapper.readValue(savedPrintServiceJson, PrintServiceSettings::class.java)
        } else {
            return currentCountry.defaultPrintServiceSettings
        }
    }

    private fun getPrintServiceSettingsKey(countrySettings: CountrySettings): String {
        // Keys are per country, so settings saved under one country are not seen after switching.
        // A country with code "US" uses "PrintServiceSettings:US".
        return "PrintServiceSettings:" + countrySettings.countryInfo.countryCode
    }

    /**
     * Serialises the settings and stores them under the current country's key. apply writes to
     * disk in the background, but the in-memory preferences hold the value at once, so an
     * immediate getPrintServiceSettings returns it.
     */
    fun savePrintServiceSettings(
        context: Context,
        printServiceSettings: IPrintServiceSettings
    ) {
        val currentCountry = context.getCurrentCountry()
        val edit = context.getSharedPreferences("General", Context.MODE_PRIVATE).edit()
        val serialized = objectMapper.writeValueAsString(printServiceSettings)
        edit.putString(getPrintServiceSettingsKey(currentCountry), serialized)
        edit.apply()

    }

    fun getCurrencySettings(context: Context): CurrencySettings =
        context.getCurrentCountry().currencySettings


    /**
     * The comparison ignores case, so "usd" and "USD" match. A null first argument gives false, so
     * two nulls do not count as the same.
     */
    fun isTheSameCurrency(currencyA: String?, currencyB: String?): Boolean =
        currencyA?.equals(currencyB, ignoreCase = true) == true


    /**
     * Coordinates are saved as strings in the user-details file; getFavouriteStore parses them
     * back into doubles.
     */
    fun saveStoreAsFavour(context: Context, store: IStore) {
        val edit =
            context.getSharedPreferences("com.galvaren.photoprintsplus.userdetails", MODE_PRIVATE)
                .edit()
        edit.putString("StoreId", store.id)
        edit.putString("Latitude", store.latitude.toString())
        edit.putString("Longitude", store.longitude.toString())
        edit.apply()
    }

    fun getFavouriteStore(context: Context): IStore? {
        val sharedPreferences =
            context.getSharedPreferences(
                "com.galvaren.photoprintsplus.userdetails",
                MODE_PRIVATE
            )
        val storeId = sharedPreferences.getString("StoreId", null)
        val latitudeStr = sharedPreferences.getString("Latitude", null)
        val longitudeStr = sharedPreferences.getString("Longitude", null)

        return when {
            (storeId == null || latitudeStr == null || longitudeStr == null) -> null
            else -> V2Store().apply {
                id = storeId
                setLatitude(latitudeStr.toDouble())
                setLongitude(longitudeStr.toDouble())
            }
        }
    }

    /**
     * For a designer print, a match means the photo appears among the related photos of the order
     * item's original DesignerPrintsPhoto, and every other case is false. Ordinary photos are
     * compared with equals against the original photo.
     */
    fun isTheSamePhoto(photo: Photo, orderItem: PhotoFirstOrderItem): Boolean {
        return if (PhotoKitUtils.isPhotoDesignerPrint(photo)) {
            val originalPhotoAny = orderItem.originalPhoto
            if (originalPhotoAny is DesignerPrintsPhoto) {
                val designerPrintsPhoto: DesignerPrintsPhoto = originalPhotoAny
                val relatedPhotos: List<Photo> = designerPrintsPhoto.relatedPhotos
                if (!relatedPhotos.isEmpty()) {
                    return relatedPhotos.any { photo == it }
                }
            }
            false
        } else {
            photo == orderItem.originalPhoto
        }
    }

    /**
     * Uppercases only the first character with the default locale, so "hello world" becomes "Hello
     * world"; an empty string is returned unchanged.
     */
    fun capitalize(str: String): String =
        when {
            TextUtils.isEmpty(str) -> str
            else -> str.substring(0, 1)
                .uppercase(Locale.getDefault()) + str.substring(1)
        }

    /**
     * Takes the currency symbol from the current locale's country and fills the price_format
     * resource with the symbol and then the price. A null price gives null.
     */
    fun getPriceString(context: Context, price: Double?): String? {
        val locale = getCurrentLocale(context)
        val currency = Currency.getInstance(locale)
        val priceFormat = context.getString(R.string.price_format)
        return if (price != null) String.format(
            locale,
            priceFormat,
            currency.symbol,
            price
        ) else null
    }

    /**
     * Works like the overload above, but the symbol comes from the given ISO currency code, while
     * number formatting still follows the current locale.
     */
    fun getPriceString(context: Context, price: Double?, currencyCode: String?): String? {
        val locale = getCurrentLocale(context)
        val currency = Currency.getInstance(currencyCode)
        val priceFormat =
            context.getString(R.string.price_format)
        return if (price != null) String.format(
            locale,
            priceFormat,
            currency.symbol,
            price
        ) else null
    }

    /**
     * Null or empty strings are ignored; otherwise the URI is handed to whichever app handles
     * ACTION_VIEW.
     */
    fun viewUri(context: Context, uriString: String?) {
        if (uriString.isNotNullOrEmpty()) {
            val uri = Uri.parse(uriString)
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * Builds the pickup label from the store's estimated pickup time, given in "yyy-MM-dd
     * HH:mm:ss" form. The day part is "today" for any time on or before today, "tomorrow" for the
     * next day, and the month and day otherwise. The time is shown as hours and minutes with
     * AM/PM.
     */
    fun pickupParse(context: Context, store: IStore?): Spanned {
        var pickupDate = ""
        if (store != null && !TextUtils.isEmpty(store.estimatedPickupTime)) {
            val simpleDateFormat: DateFormat = SimpleDateFormat("yyy-MM-dd HH:mm:ss")
            val simpleDateFormatToDisplay_hour: DateFormat =
                SimpleDateFormat(
                    "hh:mm a",
                    getCurrentLocale(context)
                )
            val simpleDateFormatToDisplay_day: DateFormat =
                SimpleDateFormat("MMM dd", getCurrentLocale(context))
            try {
                val date = simpleDateFormat.parse(store.estimatedPickupTime)
                // Both sides are reduced to the start of their day, so only calendar days are
                // compared; a pickup time from yesterday is still labelled today.
                val dateToPickup = DateTime(date).withTimeAtStartOfDay()
                val today = DateTime().withTimeAtStartOfDay()
                val tomorrow = DateTime().withTimeAtStartOfDay().plusDays(1)
                when {
                    (dateToPickup.isEqual(today) || dateToPickup.isBefore(today)) -> pickupDate =
                        context.getString(
                            R.string.pickup_date,
                            context.getString(R.string.today),
                            simpleDateFormatToDisplay_hour.format(date)
                        )
                    (dateToPickup.isEqual(tomorrow)) -> pickupDate =
                        context.getString(
                            R.string.pickup_date,
                            context.getString(R.string.tomorrow),
                            simpleDateFormatToDisplay_hour.format(date)
                        )
                    else -> pickupDate =
                        context.getString(
                            R.string.pickup_date,
                            simpleDateFormatToDisplay_day.format(date),
                            simpleDateFormatToDisplay_hour.format(date)
                        )
                }
            } catch (e: ParseException) {
                // On a parse error pickupDate stays empty, so an empty Spanned is returned instead
                // of an exception.
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            // The text goes through HTML parsing so that markup in the pickup_date resource is
            // rendered.
            return HtmlUtils.compatFromString(pickupDate)
        }
        // Reached when there is no store or no estimated pickup time.
        return SpannableString("")
    }

    /**
     * Unlike getSelectedCategory, the ad category is searched across all CategoryListItem entries,
     * whatever the country.
     */
    fun getSelectedAdCategory(context: Context): CategoryListItem? {
        val categoryId = getSelectedAdCategoryId(context)
        return CategoryListItem.entries.firstOrNull { it.id == categoryId }
    }

    private fun getSelectedAdCategoryId(context: Context): Int {
        return context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).getInt("SelectedAdCategoryId", -1)
    }

    fun setSelectedAdCategoryId(context: Context, categoryId: Int) {
        context.getSharedPreferences(
            "General",
            Context.MODE_PRIVATE
        ).edit().putInt("SelectedAdCategoryId", categoryId).apply()
    }

    /**
     * The category (and promotion) an activity was opened for: the "AdFlowCategory" extra names the
     * category, the "promotion_id" query of the intent's data the promotion. Null without a known
     * category.
     */
    fun getCategoryDeeplink(context: Context): CategoryDeeplink? {
        // Only an Activity carries a launch intent, so any other context gives null.
        val intent = (context as? Activity)?.intent ?: return null
        val category = intent.getStringExtra("AdFlowCategory")?.findEquivalentCategoryListItem() ?: return null
        return CategoryDeeplink(category, promotionId = intent.data?.getQueryParameter("promotion_id"))
    }

    /**
     * Statute miles to kilometres: 10 miles gives 16.0934 km.
     */
    private const val mileToKmRatio = 1.60934
    fun mileToKm(mile: Double): Double =
        mile.times(mileToKmRatio)
}
