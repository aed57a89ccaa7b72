/*
 * Extension functions on Context that check whether a context is still usable, map product
 * category labels to localized strings, keep country codes in a private shared preferences file,
 * and derive the current CountrySettings from those codes. A country stored with
 * setSelectedCountryCode only takes effect once setHasSelectedCountry(true) is also stored; until
 * then the code saved by setUsersCountryCode is used. getCountryCode feeds
 * getCountrySettingsByCountryCode, which folds listed European codes into "EU" and falls back to
 * CountrySettings.defaultCountryEnum, and the search keyword helpers build on that result. The
 * last two functions look for an Activity behind a context.
 */
package com.zenvatia.printicularandroid.extensions

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.settings.CountrySettings
import java.util.Locale

/**
 * Null gives false. Application always counts as available, and activities count only while
 * neither destroyed nor finishing. Any other non-null context counts as available. The
 * FragmentActivity branch gives the same result as the Activity branch.
 */
fun Context?.isAvailable() = when (this) {
    is Application -> true
    is FragmentActivity -> !this.isDestroyed && !this.isFinishing
    is Activity -> !this.isDestroyed && !this.isFinishing
    else -> this != null
}
/**
 * Labels match exactly and with case, in singular or plural form, to one string resource each. Any
 * other label, such as "Frames", is returned unchanged.
 */
fun Context.getCategoryName(categoryName: String):String{
    return when(categoryName){
        "Canvases","Canvas"->{
            getString(R.string.product_category_canvas)
        }
        "Posters","Poster"->{
            getString(R.string.product_category_poster)
        }
        "Calendars","Calendar"->{
            getString(R.string.product_category_calendar)
        }
        "Photo Book","Photo Books"->{
            getString(R.string.product_category_photo_books)
        }
        "Photo Mugs","Photo Mug"->{
            getString(R.string.product_category_mugs)
        }
        "Magnets","Magnet"->{
            getString(R.string.product_category_magnets)
        }
        "Photo Prints","Photo Print"->{
            getString(R.string.product_category_photo_prints)
        }
        "Puzzle","Puzzles"->{
            getString(R.string.product_category_puzzle)
        }
        "Print Panel","Print Panels"->{
            getString(R.string.product_category_print_panel)
        }
        "Card","Cards"->{
            getString(R.string.product_category_card)
        }
        "Wall Decor","Wall Decors"->{
            getString(R.string.product_category_wall_decor)
        }
        "Coaster","Coasters"->{
            getString(R.string.product_category_coaster)
        }
        "Floating Frame","Floating Frames"->{
            getString(R.string.product_category_floating_frame)
        }
        "Keepsake","Keepsakes"->{
            getString(R.string.product_category_keepsakes)
        }
        "Instax-Style","Instax-style"->{
            getString(R.string.product_category_retro_prints)
        }
        "Glass Stein","Glass Steins"->{
            getString(R.string.product_category_glass_stein)
        }
        "Ornament","Ornaments"->{
            getString(R.string.product_category_bamboo_ornaments)
        }
        else ->{
            categoryName
        }
    }
}
/**
 * Every country value below is kept in this one preferences file, which is opened in private mode
 * on each call.
 */
private const val DEFAULT_SHARED_PREFS_NAME = "com.galvaren.photoprintsplus.userdetails"
private const val USER_COUNTRY = "Country"
private const val SELECTED_COUNTRY = "SelectedCountry"
private const val HAS_SELECTED_COUNTRY = "HasSelectedCountry"
/**
 * apply() writes asynchronously. A null code removes the entry, so getUsersCountryCode returns
 * null again.
 */
fun Context.setUsersCountryCode(countryCode: String?) = getSharedPreferences(
    DEFAULT_SHARED_PREFS_NAME,
    Context.MODE_PRIVATE
).edit()
    .putString(USER_COUNTRY, countryCode)
    .apply()
fun Context.getUsersCountryCode(): String? = getSharedPreferences(
    DEFAULT_SHARED_PREFS_NAME,
    Context.MODE_PRIVATE
).getString(USER_COUNTRY, null)

/**
 * Storing a selected code does not by itself change getCountryCode, because the flag written by
 * setHasSelectedCountry decides which key is read.
 */
fun Context.setSelectedCountryCode(countryCode: String?) = getSharedPreferences(
    DEFAULT_SHARED_PREFS_NAME,
    Context.MODE_PRIVATE
).edit()
    .putString(SELECTED_COUNTRY, countryCode)
    .apply()

fun Context.getSelectedCountryCode(): String? = getSharedPreferences(
    DEFAULT_SHARED_PREFS_NAME,
    Context.MODE_PRIVATE
).getString(SELECTED_COUNTRY, null)

/**
 * Returns false when the flag was never written.
 */
fun Context.hasSelectedCountry(): Boolean = getSharedPreferences(
    DEFAULT_SHARED_PREFS_NAME, Context.MODE_PRIVATE
).getBoolean(HAS_SELECTED_COUNTRY, false)

fun Context.setHasSelectedCountry(hasSelectedCountry: Boolean) {
    getSharedPreferences(
        DEFAULT_SHARED_PREFS_NAME,
        Context.MODE_PRIVATE
    ).edit()
        .putBoolean(HAS_SELECTED_COUNTRY, hasSelectedCountry)
        .apply()
}

/**
 * Suppose the flag is true, the selected code is "FR" and the user code is "US": the result is
 * "FR". If the flag is true but no selected code is stored, the result is null and does not fall
 * back to the user code.
 */
fun Context.getCountryCode(): String?{
    return when{
        hasSelectedCountry() -> getSelectedCountryCode()
        else -> getUsersCountryCode()
    }
}

// get the current set country
fun Context.getCurrentCountry(): CountrySettings =
    this.getCountryCode()?.let { getCountrySettingsByCountryCode(it) }
        ?: CountrySettings.defaultCountryEnum


// The same as getCurrentCountry(); its JVM name keeps the two apart.
val Context.currentCountry: CountrySettings
    @JvmName("currentCountryProperty") get() = getCurrentCountry()

// add country keyword to the searchString
fun Context.getSearchKeywordWithCountryCode(keyword: String): String {
    // This may be "EU" after mapping, or the default country's code when nothing matched.
    val countryCode = this.getCurrentCountry().countryInfo.countryCode
    // Only "ROW", compared ignoring case, leaves the keyword unchanged. Any other code is appended
    // after a space, so "mug" with "US" becomes "mug US".
    return if ("ROW".equals(countryCode, ignoreCase = true)) {
        keyword
    } else {
        "$keyword $countryCode"
    }
}

fun Context.getPostalCodeSearchKeywordWithCountryCode(keyword: String): String {
    // With code "US" and keyword "10001", the result is "country:US|postal_code:10001".
    return String.format(
       "country:%s|postal_code:%s",
        getCurrentCountry().countryInfo.countryCode, keyword
    )
}

/**
 * Maps a listed European code to "EU", then scans CountrySettings values in declaration order. It
 * takes the first exact, case-sensitive match on countryInfo.countryCode, and no match yields
 * defaultCountryEnum. Only the EU check uppercases the code; the scan compares the code as passed.
 */
private fun getCountrySettingsByCountryCode(countryCode: String): CountrySettings {
    var newCountryCode = countryCode
    val EU_COUNTRY_CODES ="AL AD AM AT BY BE BA BG CH CY CZ DE DK EE ES FO FI FR GE GI GR HU HR IE IS IT LT LU LV MC MK MT NO NL PL PT RO RU SI SK SM TR UA VA"

    // The check is a substring search in the space-joined list, so "de" becomes "DE", is found,
    // and maps to "EU". The empty check matters because an empty string is contained in any
    // string.
    if (newCountryCode.isNotEmpty() && EU_COUNTRY_CODES.contains(
            newCountryCode.uppercase(
                Locale.ROOT
            )
        )
    ) {
        newCountryCode = "EU"
    }
    var returnCountry: CountrySettings? = null
    val countrySettingsList: Array<CountrySettings> = CountrySettings.values()
    for (countrySettings in countrySettingsList) {
        if (countrySettings.countryInfo.countryCode == newCountryCode) {
            returnCountry = countrySettings
            break
        }
    }
    if (returnCountry == null) {
        returnCountry = CountrySettings.defaultCountryEnum
    }
    return returnCountry
}
/**
 * Unwraps ContextWrapper layers through baseContext until it reaches an Activity. It stops with
 * null at the first context that is not a wrapper.
 */
fun Context.getActivityOrNull(): Activity? {
    var context: Context = this

    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }

        context = context.baseContext
    }

    return null
}
/**
 * Unlike getActivityOrNull, this does no unwrapping, so an activity behind a ContextWrapper gives
 * null.
 */
fun Context.getActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    else -> null
}
