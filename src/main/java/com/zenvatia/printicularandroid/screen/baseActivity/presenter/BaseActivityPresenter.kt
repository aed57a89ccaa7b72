/*
 * Loads and caches the client configuration for a country, keeps an app session alive, and checks
 * this app build against a version blacklist. The view attaches and detaches through subscribe and
 * unsubscribe. getPrintServiceIfNeed fetches the client on the given scope and then applies the
 * result on the main thread. If no view is attached when the result arrives, a flag defers the
 * view refresh until the next subscribe. Fonts, image preloading, the privacy dialog and the
 * stored upload bucket all follow from that one client result.
 */
package com.zenvatia.printicularandroid.screen.baseActivity.presenter

import android.content.SharedPreferences

import androidx.core.content.edit

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.utils.downloadFont
import com.galvaren.printicularsdk.utils.getFontPath
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.extensions.getCountryCode
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.screen.baseActivity.BaseActivityContract
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.service.imagepreloader.ImagePreloader
import com.zenvatia.printicularandroid.service.imagepreloader.PreloadType
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils

import java.io.File
import java.util.regex.Matcher
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BaseActivityPresenter(val printicularOrder: PrinticularOrder,
                            val sharedPreferences: SharedPreferences,
                            val printicularSdk: PrinticularSDK,
                            val tracker: AnalyticsTracker,
                            val imagePreloader: ImagePreloader,
                            val baseService: BaseActivityContract.BaseUtil,
                            val scope: CoroutineScope
) : BaseActivityContract.Presenter, BaseCoroutine {

    /**
     * Null whenever the screen is detached, so every view call uses a safe call and is skipped
     * while detached.
     */
    internal var view: BaseActivityContract.View? = null
    /**
     * Set when a client result arrives while no view is attached; subscribe then replays the save
     * and refresh once and clears it.
     */
    private var updateViewAfterClientCall: Boolean = false

    override fun subscribe(view: BaseActivityContract.View) {
        this.view = view
        if (updateViewAfterClientCall) {
            view.savePrintServiceSettings()
            view.updateProgressButtons()
            updateViewAfterClientCall = false
        }
    }

    override fun unsubscribe() {
        this.view = null
    }

    /**
     * Does nothing if the order already holds a client, so repeated calls make at most one request
     * per order.
     */
    override fun getPrintServiceIfNeed(slug: String?, countryCode: String?, cacheDir: String) {
        if (printicularOrder.client == null) {
            scope.launch {
                try {
                    val sdkResult = printicularSdk.getClientByCountry(slug, countryCode, CLIENT_INCLUDES)
                    withContext(Dispatchers.Main) {
                        // Drops the result if a region with a country code is already selected and
                        // it differs from the requested code, so a late reply for another country
                        // cannot overwrite the current choice.
                        if (printicularOrder.selectedRegion?.getCountryCodes()?.firstOrNull() != null && countryCode != printicularOrder.selectedRegion?.getCountryCodes()?.firstOrNull()) return@withContext
                        if (sdkResult == null) return@withContext
                        printicularOrder.client = sdkResult
                        // Replaces any earlier selection with the client's default region, and the
                        // country saved on the next line comes from that region.
                        printicularOrder.selectedRegion = sdkResult.getDefaultRegion()
                        baseService.saveSelectedCountry(printicularOrder.selectedRegion?.getCountryCodes()?.firstOrNull())
                        if (view != null) {
                            view?.savePrintServiceSettings()
                            view?.updateProgressButtons()
                        } else {
                            updateViewAfterClientCall = true
                        }
                        // A null font list from the client becomes an empty list, so downloadFonts
                        // simply does nothing.
                        downloadFonts(sdkResult.getTemplateFonts() ?: emptyList())
                        baseService.preloadImages(imagePreloader, printicularOrder, PreloadType.PRODUCT_CATEGORY)
                        baseService.preloadImages(imagePreloader, printicularOrder, PreloadType.PRODUCT)

                        // Runs after the region is set, because the dialog logic reads
                        // printicularOrder.selectedRegion.
                        showSouthAfricanPrivacyDialogIfApplicable()

                        sharedPreferences.edit {
                            putString(PrinticularSDK.S3_BUCKET, sdkResult.getUploadBucket())
                        }
                    }
                } catch (exp: PrinticularSdkError) {
                    withContext(Dispatchers.Main) {
                        tracker.logError("initial_v2client_call_failed", null, null, exp.code, exp.msg)
                        baseService.notifyPrinticularError(exp)
                        if (baseService.checkMaintenanceActivity(exp)) {
                            view?.goToMaintenanceScreen(exp.errorTitle ?: "", exp.msg ?: "")
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when baseService reports the privacy notice is needed. If the region offers
     * exactly one of delivery or pickup and has a default print service for it, that service is
     * put on the order before the privacy URL is read. When both or neither are available, the
     * order's print service is left as it was.
     */
    override fun showSouthAfricanPrivacyDialogIfApplicable() {
        if (baseService.needSouthAfricanPrivacy()) {
            val isDeliveryAvailable = printicularOrder.selectedRegion != null && printicularOrder.selectedRegion!!.isDeliveryAvailable()
            val isPickupAvailable = printicularOrder.selectedRegion != null && printicularOrder.selectedRegion!!.isPickupAvailable()
            val deliveryClientRegionPrintService = printicularOrder.selectedRegion?.getDefaultDeliveryPrintService()
            val pickupClientRegionPrintService = printicularOrder.selectedRegion?.getDefaultPickupPrintService()

            if ((isDeliveryAvailable && !isPickupAvailable) && deliveryClientRegionPrintService != null) {
                printicularOrder.printService = deliveryClientRegionPrintService.printService
            } else if ((isPickupAvailable && !isDeliveryAvailable) && pickupClientRegionPrintService != null) {
                printicularOrder.printService = pickupClientRegionPrintService.printService
            }

            val privacyUrl = ClientPrintServiceUtils.getPrivacyUrl(printicularOrder)

            if (privacyUrl?.isNotEmpty() == true) {
                baseService.showSouthAfricanPrivacyDialog(privacyUrl)
            }
        }
    }

    /**
     * Shows the blacklist dialog if any returned pattern matches this build's version name. SDK
     * errors are only logged, so a failed lookup never blocks the app.
     */
    override suspend fun isAppBlacklisted() {
        try {
            val versions = printicularSdk.getVersionBlacklist()
            if (versions?.getBlacklist()?.any { isVersionBlacklisted(it) } == true) {
                view?.showBlacklistDialog()
            }
        } catch (exp: PrinticularSdkError) {
            tracker.logError("failed_to_get_version_blacklist", null, null, exp.code, exp.msg)
        }
    }

    /**
     * matches() needs the whole version name to fit the pattern, so "1\\.2\\..*" matches "1.2.5",
     * but "1\\.2" does not match "1.2.5".
     */
    private fun isVersionBlacklisted(regex: String): Boolean {
        val pattern: Pattern = Pattern.compile(regex)
        val matcher: Matcher = pattern.matcher(BuildConfig.VERSION_NAME)
        return matcher.matches()
    }

    /**
     * Works on the static BaseActivityKotlin.sPrinticularOrder rather than the injected order, and
     * returns true if at least one item was removed.
     */
    override fun removeInvalidPhotos(): Boolean {
        val iterator = BaseActivityKotlin.sPrinticularOrder.v2OrderItems?.iterator()
        var orderUpdated = false
        iterator?.let {
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item is PhotoFirstOrderItem) {
                    if (!item.originalPhoto.isValid()) {
                        // Removing through the iterator lets items be dropped while walking the
                        // list without a ConcurrentModificationException.
                        iterator.remove()
                        orderUpdated = true
                    }
                } else if (item is ProductFirstOrderItem && item.lineItems.first().photos.any { !it.isValid() }) {
                    iterator.remove()
                    orderUpdated = true
                }
            }
        }
        return orderUpdated
    }

    /**
     * Uses the file already on disk when it exists, and downloads it otherwise.
     */
    override fun downloadFonts(fonts: List<IFont>) {
        val path = baseService.getFilesDir()
        fonts.forEach {
            val file = File(it.getFontPath(path))
            // A zero-length file counts as missing, so a file left empty by an earlier failed
            // download is fetched again.
            if (!file.exists() || file.length() <= 0) {
                scope.launch {
                   // Each missing font downloads in its own coroutine, so this method returns
                   // before any download finishes.
                   downloadFont(it, path)
                }
            } else {
                it.localPath = it.getFontPath(path)
                it.setIsAvailable(true)
            }
        }
    }

    override suspend fun downloadFont(font: IFont, path: String) {
        font.downloadFont(path, printicularSdk)
    }

    override fun saveTimeStamp() {
        sharedPreferences.edit {
            putLong("TimeStamp", System.currentTimeMillis())
        }
    }

    /**
     * A stored value of 0 means saveTimeStamp never ran, which counts as expired.
     */
    override fun doesTimeStampExceedTimeLimit(): Boolean {
        val timeNowMillis: Long = System.currentTimeMillis()
        val timeStamp: Long = sharedPreferences.getLong("TimeStamp", 0L)

        return if (timeStamp == 0L) {
            true
        } else {
            (timeNowMillis - timeStamp) > SESSION_LENGTH
        }
    }

    companion object {
        /**
         * A comma-separated list passed as the includes argument of getClientByCountry.
         */
        private const val CLIENT_INCLUDES = "null,template-card,photo-book,photo-book-client-supplied-cover,photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform"
        const val SESSION_LENGTH = 1_800_000     // 30 min to millis
    }
}
