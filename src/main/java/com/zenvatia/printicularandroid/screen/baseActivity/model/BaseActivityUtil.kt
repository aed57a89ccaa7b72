/*
 * Implements the base-activity helper contract on top of an Android Context and a shared product
 * processor. Country, privacy-dialog and maintenance checks read from the context. Fixed sticker
 * and gift products come from the application-wide order. Product lists and SDK errors are pushed
 * into the processor as RxJava Notification values, so one subscriber stream receives both kinds
 * of outcome.
 */
package com.zenvatia.printicularandroid.screen.baseActivity.model

import android.content.Context
import android.net.Uri

import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.extensions.setHasSelectedCountry
import com.zenvatia.printicularandroid.extensions.setSelectedCountryCode
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.baseActivity.BaseActivityContract
import com.zenvatia.printicularandroid.screen.maintenance.view.MaintenanceActivity
import com.zenvatia.printicularandroid.service.imagepreloader.ImagePreloader
import com.zenvatia.printicularandroid.service.imagepreloader.PreloadType
import com.zenvatia.printicularandroid.settings.CountryInfo
import com.zenvatia.printicularandroid.util.FirstTimeDialogUtils
import com.zenvatia.printicularandroid.util.FixedProductUtils

import io.reactivex.Notification
import io.reactivex.processors.PublishProcessor

/**
 * productProcessor is a PublishProcessor, so a notify call reaches only subscribers present at
 * that moment and is not replayed to later ones.
 */
class BaseActivityUtil(
        private val context: Context,
        private val productProcessor: PublishProcessor<Notification<List<IProduct>>>
) : BaseActivityContract.BaseUtil {

    /**
     * A maintenance error seen while the context is already MaintenanceActivity gives false, so
     * the check never points back at the screen already on display.
     */
    override fun checkMaintenanceActivity(printicularSdkError: PrinticularSdkError): Boolean =
            printicularSdkError.isInMaintenanceMode() && context !is MaintenanceActivity

    /**
     * The && short-circuits: for any country other than ZA the result is false without reading the
     * first-time dialog flag.
     */
    override fun needSouthAfricanPrivacy(): Boolean =
            context.getCurrentCountry().countryInfo == CountryInfo.ZA &&
                    !FirstTimeDialogUtils.hasShownSouthAfricanPrivacyDialog(context)

    override fun showSouthAfricanPrivacyDialog(privacyUrl: String?) {
        FirstTimeDialogUtils.getSouthAfricanPrivacyDialog(context, Uri.parse(privacyUrl)).show()
    }

    override fun getFilesDir(): String = context.filesDir.path

    override fun getStickerProducts(): List<IProduct> =
            FixedProductUtils.getStickerProducts(PrinticularApplication.getPrinticularOrder())

    override fun getGiftProducts(): List<IProduct> =
            FixedProductUtils.getGiftProducts(PrinticularApplication.getPrinticularOrder())

    override suspend fun preloadImages(imagePreloader: ImagePreloader, printicularOrder: PrinticularOrder, preloadType: PreloadType) {
        // The lambda collects print services from the selected region and drops entries whose
        // printService is null; a null service list yields null. The trailing lambda does nothing.
        imagePreloader.preloadImages(context, preloadType, {
            printicularOrder.selectedRegion.clientRegionPrintServices?.mapNotNull { it.printService }
        }) {}
    }

    /**
     * The error is wrapped as an onError Notification and sent through onNext, so the processor
     * itself never terminates and later product lists still reach subscribers.
     */
    override fun notifyPrinticularError(printicularSdkError: PrinticularSdkError) =
            productProcessor.onNext(Notification.createOnError(printicularSdkError))

    /**
     * Sticker and gift lists share one Notification type on the same processor, so a subscriber
     * gets them in call order with no tag saying which kind each list is.
     */
    override fun notifyCreateStickerProduct(stickerProducts: List<IProduct>) =
            productProcessor.onNext(Notification.createOnNext(stickerProducts))

    override fun notifyCreateGiftProduct(giftProducts: List<IProduct>) =
            productProcessor.onNext(Notification.createOnNext(giftProducts))

    override fun saveSelectedCountry(countryCode: String?) {
        // The code may be null and is stored as given; only afterwards is the has-selected flag
        // set to true.
        context.setSelectedCountryCode(countryCode)
        context.setHasSelectedCountry(true)
    }
}
