/*
 * Declares the view, presenter and helper contracts for the app's base activity. The presenter is
 * bound to a View with subscribe and released with unsubscribe. BaseUtil gathers country and
 * privacy checks, the fixed sticker and gift products, image preloading, and the calls that
 * publish product lists or SDK errors.
 */
package com.zenvatia.printicularandroid.screen.baseActivity

import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.core.BaseView
import com.zenvatia.printicularandroid.model.ApiCallName
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.service.imagepreloader.ImagePreloader
import com.zenvatia.printicularandroid.service.imagepreloader.PreloadType

interface BaseActivityContract {
    interface View : BaseView {

        fun logPrintButtonClicked()

        fun updateProgressButtons()

        fun showProgressDialog(apiCall: ApiCallName? = null)

        fun dismissDialog()

        fun savePrintServiceSettings()

        fun downloadFonts(fonts: List<IFont>)

        fun hideKeyboard()

        fun showBlacklistDialog()

        fun goToMaintenanceScreen(titleText: String, bodyText: String)
    }

    interface Presenter {
        fun subscribe(view: BaseActivityContract.View)
        fun unsubscribe()
        fun getPrintServiceIfNeed(slug: String?, countryCode: String?, cacheDir: String)
        fun doesTimeStampExceedTimeLimit(): Boolean
        fun saveTimeStamp()
        fun showSouthAfricanPrivacyDialogIfApplicable()
        suspend fun downloadFont(font: IFont, path: String)
        fun downloadFonts(fonts: List<IFont>)
        fun removeInvalidPhotos(): Boolean
        suspend fun isAppBlacklisted()
    }

    interface BaseUtil {
        /**
         * In BaseActivityUtil this is true only for a South African country whose privacy dialog
         * has not been shown yet.
         */
        fun needSouthAfricanPrivacy(): Boolean
        fun showSouthAfricanPrivacyDialog(privacyUrl: String?)
        fun getFilesDir(): String
        fun getStickerProducts(): List<IProduct>
        fun getGiftProducts(): List<IProduct>
        suspend fun preloadImages(imagePreloader: ImagePreloader, printicularOrder: PrinticularOrder, preloadType: PreloadType)
        fun notifyPrinticularError(printicularSdkError: PrinticularSdkError)
        fun notifyCreateStickerProduct(stickerProducts: List<IProduct>)
        fun notifyCreateGiftProduct(giftProducts: List<IProduct>)
        fun saveSelectedCountry(countryCode: String?)
        /**
         * In BaseActivityUtil this is true only when the error reports maintenance mode and the
         * current context is not already a MaintenanceActivity.
         */
        fun checkMaintenanceActivity(printicularSdkError: PrinticularSdkError): Boolean
    }
}
