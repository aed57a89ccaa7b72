/*
 * Fans out every analytics call: each override writes one line through Timber, then calls the same
 * method with the same arguments on each element of analyticsInterfaces, in list order. Nothing is
 * kept between calls, and with an empty list a call only reaches the log.
 */
package com.zenvatia.printicularandroid.analytics

import android.content.Context
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.model.DialogData
import timber.log.Timber

/**
 * The app's analytics front. Every call is written to the log and handed on to each of the extra
 * analytics interfaces the application was built with (none in this build).
 */
class AnalyticsTracker(
    private val context: Context,
    private val analyticsInterfaces: List<AnalyticsInterface>
) : AnalyticsInterface {

    override fun logScreen(screenName: String) {
        Timber.i("Analytics screen: $screenName")
        // If one interface throws, the loop stops there, so later interfaces miss the call and the
        // exception reaches the caller.
        analyticsInterfaces.forEach { it.logScreen(screenName) }
    }

    override fun logEvent(
        category: AnalyticsInterface.Category,
        subCategory: AnalyticsInterface.SubCategory,
        action: String,
        label: String?,
        value: Number?,
        pageClass: String?
    ) {
        // A null label, value or pageClass shows in the log as the text null.
        Timber.i("Analytics event: $category/$subCategory $action label=$label value=$value page=$pageClass")
        analyticsInterfaces.forEach { it.logEvent(category, subCategory, action, label, value, pageClass) }
    }

    override fun logEvent(
        category: AnalyticsInterface.Category,
        subCategory: AnalyticsInterface.SubCategory,
        action: String,
        label: String?,
        value: Number?,
        errorCode: String?,
        errorMessage: String?
    ) {
        // Unlike the other logEvent, this line ends with the error code and message where the page
        // class would be.
        Timber.i("Analytics event: $category/$subCategory $action label=$label value=$value code=$errorCode $errorMessage")
        analyticsInterfaces.forEach { it.logEvent(category, subCategory, action, label, value, errorCode, errorMessage) }
    }

    override fun logError(event: String, pageGroup: String?, pageClass: Any?, errorCode: String?, errorDescription: String?) {
        // Only errors go to the log at warning level; every other call logs at info.
        Timber.w("Analytics error: $event group=$pageGroup page=$pageClass code=$errorCode $errorDescription")
        analyticsInterfaces.forEach { it.logError(event, pageGroup, pageClass, errorCode, errorDescription) }
    }

    /**
     * Short form for an error with only a description.
     */
    fun logError(event: String, errorDescription: String?) {
        // Fills page group, page class and error code with null, so
        // logError("save_image_file_failed", "No image folder") logs "Analytics error:
        // save_image_file_failed group=null page=null code=null No image folder".
        logError(event, null, null, null, errorDescription)
    }

    override fun logAddToCart(product: IProduct?) {
        // Only the product's id is logged, or null for a null product, while the interfaces get
        // the product itself.
        Timber.i("Analytics add to cart: ${product?.id}")
        analyticsInterfaces.forEach { it.logAddToCart(product) }
    }

    override fun logRemoveFromCart(product: IProduct?) {
        Timber.i("Analytics remove from cart: ${product?.id}")
        analyticsInterfaces.forEach { it.logRemoveFromCart(product) }
    }

    override fun logSelectCountry(countryCode: String?) {
        Timber.i("Analytics select country: $countryCode")
        analyticsInterfaces.forEach { it.logSelectCountry(countryCode) }
    }

    override fun logSearch(searchTerm: String) {
        Timber.i("Analytics search: $searchTerm")
        analyticsInterfaces.forEach { it.logSearch(searchTerm) }
    }

    override fun logDialog(dialogData: DialogData) {
        Timber.i("Analytics dialog: $dialogData")
        analyticsInterfaces.forEach { it.logDialog(dialogData) }
    }

    override fun dismissDialog(dialogData: DialogData) {
        Timber.i("Analytics dialog dismissed: $dialogData")
        analyticsInterfaces.forEach { it.dismissDialog(dialogData) }
    }

    override fun setUserProperty(name: String, value: String?) {
        // A null value is logged as null and passed on unchanged.
        Timber.i("Analytics user property: $name=$value")
        analyticsInterfaces.forEach { it.setUserProperty(name, value) }
    }
}
