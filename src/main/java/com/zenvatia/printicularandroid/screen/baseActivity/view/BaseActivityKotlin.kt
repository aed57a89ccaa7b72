/*
 * Supplies shared behaviour for the app's activities: lifecycle handling around one process-wide
 * order object, a presenter for blacklist, print-service, template and font work, dialogs, and
 * navigation into payment and ordering screens. onCreate first restores the order into the
 * companion's sPrinticularOrder. It then either restarts the app when order data is missing, or
 * builds the presenter, which onResume subscribes again and onPause and onStop unsubscribe.
 * Background rendering and uploading run through WorkManager, with render work IDs kept per line
 * item so they can be cancelled. Full-size photo downloads run through Coil, are retried up to a
 * limit, and stay in downloadQueue until they succeed.
 */
package com.zenvatia.printicularandroid.screen.baseActivity.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager

import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap

import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PayInStoreConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfiguration
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.StripeConfig
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.extensions.findEquivalentCategoryListItem
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.extensions.saveToImageFilesDirectory
import com.zenvatia.printicularandroid.model.ApiCallName
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.DialogData
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.adlanding.view.AdLandingActivity
import com.zenvatia.printicularandroid.screen.baseActivity.BaseActivityContract
import com.zenvatia.printicularandroid.screen.baseActivity.model.BaseActivityUtil
import com.zenvatia.printicularandroid.screen.baseActivity.presenter.BaseActivityPresenter
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.maintenance.view.MaintenanceActivity
import com.zenvatia.printicularandroid.screen.placeordernew.view.PlaceOrderNewActivity
import com.zenvatia.printicularandroid.service.imagepreloader.ImagePreloader
import com.zenvatia.printicularandroid.service.imagepreloader.PreloadViewModel
import com.zenvatia.printicularandroid.service.ordersaver.OrderRetainerWorker
import com.zenvatia.printicularandroid.service.workmanger.RenderWorker
import com.zenvatia.printicularandroid.service.workmanger.UploadWorker
import com.zenvatia.printicularandroid.ui.paymentmethod.BottomSheetPaymentMethod
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.FileUtil
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.PromoUtils
import com.zenvatia.printicularandroid.util.coil.CoilUtils.timeout
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.UUID

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Implements the presenter's View contract. The bare launch calls below use the coroutine scope
 * supplied through BaseCoroutine, while updateDefaultProductTemplates uses lifecycleScope
 * explicitly. Subclasses must name their screen for analytics through getAnalyticsName.
 */
abstract class BaseActivityKotlin : AppCompatActivity(), BaseActivityContract.View, BaseCoroutine {

    companion object {
        /**
         * One order shared by every activity in the process. As a lateinit property, reading it
         * before initializePrinticularOrder has run throws UninitializedPropertyAccessException.
         * onSaveInstanceState writes it to a file so it can be read back after the process is
         * recreated.
         */
        lateinit var sPrinticularOrder: PrinticularOrder
        private const val DEFAULT_BITMAP_QUALITY = 100
        /**
         * A number of seconds, turned into a Duration for the Coil request timeout in
         * downloadFullImageToDisk.
         */
        private const val COIL_TIMEOUT_DURATION = 30
        const val DOWNLOAD_MONITOR_SLEEP = 1000
        /**
         * The attempt counter is raised before each request and compared after each error.
         * Starting from zero, the first request makes it 1, errors at counts 1 to 4 retry, and the
         * error at count 5 gives up, so a photo gets five requests in all.
         */
        private const val MAX_DOWNLOAD_ATTEMPTS = 5

        /**
         * Fallback photo limits, used only when the saved product id matches no given product.
         * Photo books are limited to exactly 1 photo, and every other category to exactly 12.
         */
        const val MINIMUM_PHOTOS_FOR_BOOKS = 1
        const val MAXIMUM_PHOTOS_FOR_BOOKS = 1
        const val MINIMUM_PHOTOS_FOR_CALENDAR = 12
        const val MAXIMUM_PHOTOS_FOR_CALENDAR = 12

        /**
         * Tag value that makes dismissDialog leave a dialog open.
         */
        const val KEY_DELIVERY_DIALOG = "DELIVERY"

        /**
         * File name used both to write and to read the serialized shared order.
         */
        const val KEY_PRINTICULAR_ORDER_SINGLETON = "PRINTICULAR_SINGLETON"
    }

    /**
     * Assigned only in initPresenter, on the ready path of onCreate. This is why onDestroy checks
     * isInitialized before using it.
     */
    lateinit var baseActivityPresenter: BaseActivityContract.Presenter
    protected lateinit var imagePreloader: ImagePreloader

    /**
     * Set once in onCreate. It is true for AlwaysReadyActivity subclasses, and otherwise only when
     * isAppDataReady passes.
     */
    protected var isAppReady = false

    /**
     * Tracks whether `dialog` is currently on screen. The show and dismiss methods read it to
     * decide whether an older dialog must be closed first.
     */
    protected var isShowingDialog = false
    protected var dialog: MaterialDialog? = null
    /**
     * Analytics record of the dialog on screen. dismissDialog reports it to the tracker only when
     * it is a LOADING record.
     */
    protected var dialogData: DialogData? = null

    /**
     * Lazy, so the cast to PrinticularApplication happens only on first use.
     */
    val tracker: AnalyticsTracker by lazy {
        (application as PrinticularApplication).analyticsTracker
    }

    protected lateinit var compositeDisposable: CompositeDisposable
    protected lateinit var promoUtils: PromoUtils
    /**
     * Photos whose full-size download is running or has failed. A photo is added once, even on
     * retries, and is removed only on a successful save or through removeItemFromDownloadQueue.
     * Failed photos therefore stay in the queue for retryDownloads.
     */
    internal val downloadQueue = mutableListOf<Photo>()
    /**
     * Maps line items to their render work so cancelBackgroundRender can find that work. Lookups
     * rely on V2LineItem's equals and hashCode.
     */
    private val renderWorkerIDs = HashMap<V2LineItem, UUID>()

    /**
     * Obtained through viewModels, so one instance is kept for this activity across configuration
     * changes.
     */
    protected val preloadViewModel: PreloadViewModel by viewModels()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the shared order to a file so initializePrinticularOrder can fall back to it when
        // the application no longer holds an order.
        FileUtil.writeObjectToFile(
            this,
            sPrinticularOrder,
            KEY_PRINTICULAR_ORDER_SINGLETON
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before initPresenter, because the presenter is built with sPrinticularOrder.
        initializePrinticularOrder(savedInstanceState)
        promoUtils = PromoUtils()

        // initialize has to run before imagePreloader is read from the view model on the next
        // line.
        preloadViewModel.initialize(this)
        imagePreloader = preloadViewModel.imagePreloader

        // Subclasses marked AlwaysReadyActivity skip the order-data check.
        isAppReady = this is AlwaysReadyActivity || isAppDataReady()

        if (!isAppReady) {
            // Restarts through the launcher intent and then finishes, so this activity is not left
            // open over missing order data. compositeDisposable and the presenter stay
            // uninitialized on this path.
            restartApp()
            finish()
        } else {
            compositeDisposable = CompositeDisposable()
            initPresenter()

            baseActivityPresenter.subscribe(this)
            val country = getCurrentCountry()
            // Passes the current country's slug and code, plus the cache directory path, for the
            // presenter to load the print service.
            baseActivityPresenter.getPrintServiceIfNeed(
                country.countryInfo.slug,
                country.countryInfo.countryCode,
                cacheDir.path
            )
        }
    }

    override fun onResume() {
        super.onResume()

        val analyticsName = getAnalyticsName()
        tracker.logScreen(analyticsName)

        baseActivityPresenter.subscribe(this)

        // The blacklist check runs in a coroutine, so onResume does not wait for it.
        launch {
            baseActivityPresenter.isAppBlacklisted()
        }
        updateDefaultProductTemplates()
        // The time limit is measured from the timestamp that onPause saves through saveTimeStamp.
        if (baseActivityPresenter.doesTimeStampExceedTimeLimit()) {
            FirebaseSettings.reLogPreviousResults(this)
        }

        // An ad-flow category passed in the intent sends the user to the ad landing screen, but
        // only for posters or canvas. It is skipped when this activity is already the landing
        // screen, which would otherwise reopen itself on every resume.
        val adLandingCategoryName = intent.getStringExtra("AdFlowCategory")
        if (!adLandingCategoryName.isNullOrBlank()) {
            val categoryListItem = adLandingCategoryName.findEquivalentCategoryListItem()
            val shouldLaunchAdScreen = (categoryListItem == CategoryListItem.POSTERS ||
                    categoryListItem == CategoryListItem.CANVAS) && this !is AdLandingActivity

            if (shouldLaunchAdScreen) {
                // The `!!` holds here, because categoryListItem was just found equal to a non-null
                // constant.
                launchAdLandingActivity(categoryListItem?.id!!)
            }
        }
    }

    override fun onPause() {
        // Schedules saving of the order before the activity is paused.
        OrderRetainerWorker.orderRetainerSave(applicationContext)
        super.onPause()
        // This timestamp is the one onResume compares against the time limit.
        baseActivityPresenter.saveTimeStamp()
        baseActivityPresenter.unsubscribe()
    }

    override fun onStop() {
        super.onStop()
        // clear() disposes current subscriptions but leaves the container usable for later
        // additions, unlike dispose().
        compositeDisposable.clear()
        // A dialog still on screen is closed when the activity stops. Resetting the flag keeps
        // later show calls from dismissing it a second time.
        if (dialog != null) {
            if (isShowingDialog) {
                dialog?.dismiss()
                isShowingDialog = false
            }
        }
        baseActivityPresenter.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Needed because the not-ready path of onCreate finishes without building the presenter.
        if (::baseActivityPresenter.isInitialized) {
            baseActivityPresenter.unsubscribe()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar Up button behaves exactly like Back.
        onBackPressed()
        return true
    }

    private fun initPresenter() {
        // This is the same preferences file that getSdk passes to the SDK.
        val sharedPreferences = applicationContext.getSharedPreferences(
            "com.galvaren.photoprintsplus",
            Context.MODE_PRIVATE
        )
        val baseUtil = BaseActivityUtil(
            this,
            (application as PrinticularApplication).mProductProcessor
        )
        // The presenter shares the mutable order object itself, so changes on either side are seen
        // by both.
        baseActivityPresenter =
            BaseActivityPresenter(
                sPrinticularOrder,
                sharedPreferences,
                getSdk(),
                tracker,
                imagePreloader,
                baseUtil,
                lifecycleScope
            )
    }

    /**
     * Each call opens the same preferences file and hands it to PrinticularSDK.shared to get the
     * SDK instance.
     */
    fun getSdk(): PrinticularSDK {
        val preferences: SharedPreferences = getSharedPreferences(
            "com.galvaren.photoprintsplus",
            Context.MODE_PRIVATE
        )
        return PrinticularSDK.shared(preferences)
    }

    /**
     * Both paths end by taking sPrinticularOrder from
     * PrinticularApplication.getPrinticularOrder(). The saved-state branch matters because it puts
     * the file copy back into the application first, through restorePrinticularOrder, when the
     * application had none. The `as` cast requires the file to hold a PrinticularOrder.
     */
    fun initializePrinticularOrder(state: Bundle?) {
        if (state != null) {
            val printicularOrder: PrinticularOrder = PrinticularApplication
                .getPrinticularOrder()
                ?: FileUtil.readObjectFromFile(this, KEY_PRINTICULAR_ORDER_SINGLETON)
                        as PrinticularOrder
            sPrinticularOrder = printicularOrder
            PrinticularApplication.restorePrinticularOrder(sPrinticularOrder)
            Timber.i("savedInstanceState is not null, restored printicularOrder")
        }

        sPrinticularOrder = PrinticularApplication.getPrinticularOrder()
        // The settings savePrintServiceSettings writes back: those saved for the country, else its defaults.
        sPrinticularOrder.printServiceSettings = GeneralUtils.getPrintServiceSettings(this)
    }

    /**
     * Delegates to the presenter. The Boolean is its result as returned.
     */
    fun removeInvalidPhotos(): Boolean {
        return baseActivityPresenter.removeInvalidPhotos()
    }

    /**
     * The label is the current print service name, or an empty string when there is none.
     */
    override fun logPrintButtonClicked() {
        tracker.logEvent(
            AnalyticsInterface.Category.USER_INTERACTION,
            AnalyticsInterface.SubCategory.ORDER,
            "tap_print_button",
            sPrinticularOrder.getCurrentPrintServiceNameOrEmpty(),
            null
        )
    }

    abstract fun getAnalyticsName(): String

    /**
     * Order data counts as ready only when both the client and the selected region are set. A
     * subclass may override this check.
     */
    open fun isAppDataReady(): Boolean {
        val printicularOrder = PrinticularApplication.getPrinticularOrder()

        return if (printicularOrder.client == null || printicularOrder.selectedRegion == null) {
            Timber.e("App should restart")
            false
        } else {
            Timber.i("App is fine")
            true
        }
    }

    /**
     * Logs the restart, resets the order in the application, then starts the package's launch
     * intent with CLEAR_TASK so earlier activities are dropped.
     */
    protected fun restartApp() {
        tracker.logError(
            "restart_app",
            "restarting app",
            null,
            null,
            null
        )
        (application as PrinticularApplication).resetOrder()
        val intent = baseContext.packageManager
            .getLaunchIntentForPackage(baseContext.packageName)
        // The launch intent can be null, for example when the package has no launcher activity, so
        // the flag and action are set only through safe calls.
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent?.action = Intent.ACTION_VIEW
        startActivity(intent)
    }

    /**
     * Any dialog already on screen is dismissed before its reference is replaced, so it cannot be
     * left open without a handle. The new dialog is an indeterminate spinner that the user cannot
     * cancel.
     */
    override fun showProgressDialog(apiCall: ApiCallName?) {
        if (isShowingDialog) {
            if (dialog != null) {
                dialog?.dismiss()
            } else {
                isShowingDialog = false
            }
        }
        dialog = MaterialDialog
            .Builder(this)
            .content(R.string.please_wait)
            .progress(true, 0)
            .cancelable(false)
            .build()
        isShowingDialog = true
        dialog?.show()

        // apiCall.toString() on a null ApiCallName yields the text "null", which then becomes the
        // logged call name.
        dialogData = DialogData(
            System.currentTimeMillis(),
            DialogType.LOADING,
            getString(R.string.please_wait),
            null,
            null,
            apiCall.toString()
        )
        tracker.logDialog(dialogData!!)
    }

    override fun dismissDialog() {
        // A dialog tagged KEY_DELIVERY_DIALOG is never closed by this method. Other dialogs are
        // dismissed, but the reference is kept, and only LOADING records are reported as
        // dismissed.
        if (dialog != null && dialog?.tag != null) {
            if (dialog?.tag == KEY_DELIVERY_DIALOG) {
                return
            }
        }
        if (dialogData != null && dialogData?.dialogType == DialogType.LOADING) {
            tracker.dismissDialog(dialogData!!)
        }
        dialogData = null
        isShowingDialog = false
        dialog?.dismiss()
    }

    override fun hideKeyboard() {
        // The keyboard is hidden through the focused view's window token. With nothing focused,
        // nothing happens.
        val currentFocus = currentFocus
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    protected open fun revertToFirstScreen() {
        // Finishes first, then opens AddPhotosActivity. A subclass may override this to change
        // where the user lands.
        finish()
        startActivity(Intent(this, AddPhotosActivity::class.java))
    }

    /**
     * Closes any dialog on screen, then shows a non-cancellable unsupported-version dialog. Its
     * only button sends the user to the app's store listing.
     */
    override fun showBlacklistDialog() {
        if (isShowingDialog) {
            if (dialog != null) {
                dialog!!.dismiss()
                isShowingDialog = false
            } else {
                isShowingDialog = false
            }
        }
        if (!isShowingDialog) {
            val customView = LayoutInflater.from(this).inflate(R.layout.layout_blacklist_version, null)
            val button = customView.findViewById<Button>(R.id.button_okay_got_it)
            button.setOnClickListener {
                val appPackageName = packageName
                isShowingDialog = false
                // Tries the store app's scheme first. When no activity handles it,
                // ActivityNotFoundException leads to the web page for the same package.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/" +
                                        "details?id=$appPackageName"
                            )
                        )
                    )
                }
            }

            dialog = MaterialDialog
                .Builder(this)
                .positiveColor(R.color.colorAccent)
                .customView(customView, false)
                .cancelable(false)
                .build()

            // Skips showing the dialog and logging it when the activity is already finishing and
            // its window may be gone.
            if (!isFinishing) {
                dialogData = DialogData(
                    System.currentTimeMillis(),
                    DialogType.ERROR,
                    "Unsupported version",
                    getAnalyticsName(),
                    null,
                    null
                )
                tracker.logDialog(dialogData!!)
                isShowingDialog = true
                dialog?.show()
            }
        }
    }

    /**
     * The maintenance screen reads its title and body from the "title" and "body" extras.
     */
    override fun goToMaintenanceScreen(titleText: String, bodyText: String) {
        val intent = Intent(this, MaintenanceActivity::class.java)
        intent.putExtra("title", titleText)
        intent.putExtra("body", bodyText)
        startActivity(intent)
    }

    /**
     * Posted to the UI thread so the presenter may call this from any thread.
     */
    override fun showLoading(apiCall: ApiCallName?) {
        runOnUiThread { showProgressDialog(apiCall) }
    }

    override fun hideLoading() {
        runOnUiThread { dismissDialog() }
    }

    override fun showErrorMessage(message: String?) {
        // Inside launch, `this` is the coroutine scope, hence the explicit this@BaseActivityKotlin
        // for the Context.
        launch(Dispatchers.Main) {
            ErrorUtils.displaySnackBar(this@BaseActivityKotlin, window.decorView, message)
        }
    }

    override fun showErrorMessage(@StringRes errorResId: Int, vararg args: String) {
        // The format args fill the placeholders in the string resource before it is shown in a
        // snackbar.
        showErrorMessage(getString(errorResId, *args))
    }

    override fun showErrorDialog(
        message: String?,
        title: String?,
        dialogType: DialogType,
        screenName: String,
        errorMessage: String?,
        httpErrorCode: String?,
        autoPilotErrorCode: String?
    ) {
        // The activity is captured as a Context before launch, because inside the coroutine `this`
        // is the scope. Only message, dialog type and the error codes reach the dialog.
        val context: Context = this
        launch(Dispatchers.Main) {
            ErrorUtils.displayGeneralErrorDialog(
                context,
                message = message,
                tracker = tracker,
                dialogType = dialogType,
                errorMessage = errorMessage,
                httpErrorCode = httpErrorCode,
                autoPilotErrorCode = autoPilotErrorCode
            )
        }
    }

    override fun downloadFonts(fonts: List<IFont>) {
        baseActivityPresenter.downloadFonts(fonts)
    }

    fun checkPaymentMethodAvailability() {
        // Chooses the next step from the number of payment configs. None logs an error and shows a
        // dialog, exactly one is selected automatically, and two or more are offered in a bottom
        // sheet.
        val paymentConfigs = ClientPrintServiceUtils.getPaymentConfigs(sPrinticularOrder)
        // Declared before the bottom sheet exists so the selection callback can dismiss it. The
        // callback only runs after the assignment has finished.
        var bottomSheet: BottomSheetPaymentMethod? = null
        when {
            paymentConfigs.isEmpty() -> {
                tracker.logError(
                    "no_payment_method_enabled",
                    sPrinticularOrder.getCurrentPrintServiceNameOrEmpty(),
                    null,
                    null,
                    null
                )
                ErrorUtils.displayGeneralErrorDialog(
                    this,
                    message = getString(
                        R.string.error_no_payment_method_enabled
                    ),
                    tracker = tracker,
                    dialogType = DialogType.ERROR,
                    errorMessage = null,
                    httpErrorCode = null,
                    autoPilotErrorCode = null
                )
            }
            paymentConfigs.size == 1 -> {
                val config = paymentConfigs[0]
                sPrinticularOrder.paymentConfig = config
                goToPlaceOrderActivity()
            }
            else -> {
                bottomSheet = BottomSheetPaymentMethod.newInstance(
                    sPrinticularOrder
                ) { config: PaymentConfiguration ->
                val paymentMethodName = when (config) {
                    is StripeConfig -> {
                        "Stripe"
                    }
                    is PayInStoreConfig -> {
                        "Pay in store"
                    }
                    else -> ""
                }
                    tracker.logEvent(
                        AnalyticsInterface.Category.USER_INTERACTION,
                        AnalyticsInterface.SubCategory.NAVIGATION,
                        "select_payment_method",
                        paymentMethodName,
                        null
                    )
                    bottomSheet?.dismiss()
                    sPrinticularOrder.paymentConfig = config
                    goToPlaceOrderActivity()
                }
                bottomSheet?.show(
                    supportFragmentManager,
                    "BottomSheetPaymentMethod"
                )
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "view_payment_method_popup",
                    null,
                    null
                )
            }
        }
    }

    private fun goToPlaceOrderActivity() {
        // The cart analytics are logged after the order screen is started.
        val intent = Intent(this, PlaceOrderNewActivity::class.java)
        startActivity(intent)
        logCartStatus()
    }

    private fun logCartStatus() {
        // Yields one of three events. Special and standard products together count as mixed,
        // special products alone as special only, and anything without special products as
        // standard only, which includes a cart with no standard products either.
        if (sPrinticularOrder.doesIncludeSpecialProducts()) {
            if (sPrinticularOrder.doesIncludeStandardProducts()) {
                tracker.logEvent(
                    AnalyticsInterface.Category.DEBUG,
                    AnalyticsInterface.SubCategory.INFO,
                    "cart_has_mixed_products",
                    "The user has mixed products in the cart",
                    null
                )
            } else {
                tracker.logEvent(
                    AnalyticsInterface.Category.DEBUG,
                    AnalyticsInterface.SubCategory.INFO,
                    "cart_has_special_products",
                    "The user has only special products in the cart",
                    null
                )
            }
        } else {
            tracker.logEvent(
                AnalyticsInterface.Category.DEBUG,
                AnalyticsInterface.SubCategory.INFO,
                "cart_has_standard_products",
                "The user has only standard products in the cart",
                null
            )
        }
    }

    /**
     * Finds the saved product id among the given products and uses its minimumImages. When no
     * product matches, or the value is null, the category fallback applies: 1 for photo books and
     * 12 for anything else.
     */
    fun getMinimumPhotoCountForSelectedProduct(photobookProducts: List<IProduct>): Int {
        val selectedProductId = GeneralUtils.getSelectedProductId(this)
        val selectedProduct = photobookProducts.firstOrNull { p -> p.id == selectedProductId }
        return selectedProduct?.minimumImages ?: getMinPhotoCount()
    }

    /**
     * Same lookup as the minimum, but reading maximumImages, with fallbacks of 1 for photo books
     * and 12 otherwise.
     */
    fun getMaximumPhotoCountForSelectedProduct(photobookProducts: List<IProduct>): Int {
        val selectedProductId = GeneralUtils.getSelectedProductId(this)
        val selectedProduct = photobookProducts.firstOrNull { p -> p.id == selectedProductId }
        return selectedProduct?.maximumImages ?: getMaxPhotoCount()
    }

    private fun getMinPhotoCount(): Int {
        val selectedCategory = GeneralUtils.getSelectedCategory(this)
        // Only PHOTO_BOOKS is singled out. Every other category, including calendars, gets the
        // calendar limit.
        return when (selectedCategory) {
            CategoryListItem.PHOTO_BOOKS -> {
                BaseActivityKotlin.MINIMUM_PHOTOS_FOR_BOOKS
            }
            else -> BaseActivityKotlin.MINIMUM_PHOTOS_FOR_CALENDAR
        }
    }

    private fun getMaxPhotoCount(): Int {
        val selectedCategory = GeneralUtils.getSelectedCategory(this)
        return when (selectedCategory) {
            CategoryListItem.PHOTO_BOOKS -> {
                BaseActivityKotlin.MAXIMUM_PHOTOS_FOR_BOOKS
            }
            else -> BaseActivityKotlin.MAXIMUM_PHOTOS_FOR_CALENDAR
        }
    }

    /**
     * A product only chooses the destination, AddPhotosActivity rather than category selection.
     * The product is not put into the intent. Flags are added only when given.
     */
    fun launchFirstScreen(flags: Int? = null, product: IProduct? = null) {
        val intent = if (product != null) {
            Intent(this, AddPhotosActivity::class.java)
        } else {
            Intent(this, ChooseCategory2Activity::class.java)
        }
        flags?.let { intent.addFlags(it) }
        startActivity(intent)
    }

    fun startBackgroundRender(
        orderItemPosition: Int,
        lineItemPosition: Int,
        lineItem: V2LineItem
    ): UUID {
        val workManager = WorkManager.getInstance(applicationContext)
        // The worker is addressed by positions in the order, not by the line item object. Its
        // returned ID is kept both on the item, as a string, and in renderWorkerIDs.
        val renderWorkID = RenderWorker.startBackgroundRender(
            workManager,
            orderItemPosition,
            lineItemPosition
        )
        lineItem.renderingWorkId = renderWorkID.toString()

        addRenderIdToWorkerList(orderItemPosition, lineItemPosition, renderWorkID)

        return renderWorkID
    }

    private fun addRenderIdToWorkerList(
        orderItemPosition: Int,
        lineItemPosition: Int,
        renderWorkID: UUID
    ) {
        // The positions must be valid indices into the shared order. The map key is the line item
        // found there, not the lineItem argument, so cancelBackgroundRender finds the work only
        // with that object or one equal to it.
        val lineItem = sPrinticularOrder.v2OrderItems[orderItemPosition].lineItems[lineItemPosition]
        renderWorkerIDs[lineItem] = renderWorkID
    }

    open fun checkRenderStatus(renderWorkID: UUID) {
        val workManager = WorkManager.getInstance(applicationContext)
        // The observer is tied to this activity's lifecycle and can fire several times as the work
        // changes state. Success starts an upload, while failure or cancellation cancels any
        // pending upload.
        workManager.getWorkInfoByIdLiveData(renderWorkID)
            .observe(this) { workInfo ->
                when (workInfo.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        startBackgroundUpload()
                        val lineItem = sPrinticularOrder.allV2LineItems.find { lineItem ->
                            lineItem.renderingWorkId == workInfo.id.toString()
                        }
                        lineItem?.renderingWorkId
                    }
                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        cancelBackgroundUpload()
                        val lineItem = sPrinticularOrder.allV2LineItems.find { lineItem ->
                            lineItem.renderingWorkId == workInfo.id.toString()
                        }
                        lineItem?.renderingWorkId
                    }
                    else -> {}
                }
            }
    }

    fun cancelBackgroundRender(lineItem: V2LineItem) {
        // With no recorded work for the item, nothing is cancelled, not even the upload. Otherwise
        // the render is cancelled, the upload is cancelled, and the entry is removed.
        val renderWorkerID = renderWorkerIDs[lineItem]
        if (renderWorkerID != null) {
            val workManager = WorkManager.getInstance(applicationContext)
            RenderWorker.cancelBackgroundRender(
                workManager,
                renderWorkerID
            )
            cancelBackgroundUpload()
            renderWorkerIDs.remove(lineItem)
        }
    }

    fun startBackgroundUpload() {
        // REPLACE is the WorkManager policy that replaces pending unique work of the same name.
        // Repeated starts from checkRenderStatus therefore do not stack up.
        UploadWorker.startBackgroundUpload(
            applicationContext,
            ExistingWorkPolicy.REPLACE
        )
    }

    fun cancelBackgroundUpload() {
        val workManager = WorkManager.getInstance(applicationContext)
        UploadWorker.cancelBackgroundUpload(workManager)
    }

    fun launchAdLandingActivity(categoryId: Int) {
        // Saves the category id for the landing screen to read. The flags clear the task so the
        // landing screen becomes its only activity, and finish ends this one.
        GeneralUtils.setSelectedAdCategoryId(this, categoryId)

        val landingScreen = Intent(this, AdLandingActivity::class.java)
        landingScreen.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(landingScreen)
        finish()
    }

    fun downloadFullImageToDisk(photo: Photo) {
        // Without callbacks, the outcome shows only in the photo's fields and in downloadQueue.
        downloadFullImageToDisk(photo, null, null)
    }

    fun downloadFullImageToDisk(
        photo: Photo,
        onDownloadCompleted: ((downloadedPhoto: Photo) -> Unit)? = null,
        onDownloadFailed: ((failedToDownloadPhoto: Photo) -> Unit)? = null,
    ) {
        // Raised on every call, including retries, so the attempt limit counts requests rather
        // than calls from outside.
        photo.increaseDownloadAttempts()
        if (!downloadQueue.contains(photo)) {
            downloadQueue.add(photo)
        }

        // The disk cache is enabled and the memory cache disabled, so a retry can reuse bytes
        // already on disk without holding full-size bitmaps in memory.
        val imageRequest = ImageRequest.Builder(this)
            .data(photo.uri)
            .timeout(COIL_TIMEOUT_DURATION.toDuration(DurationUnit.SECONDS))
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .listener(object : ImageRequest.Listener {
                override fun onStart(request: ImageRequest) {
                }

                override fun onCancel(request: ImageRequest) {
                }

                override fun onError(request: ImageRequest, result: ErrorResult) {
                    Timber.e("Failed to download full image with Coil: ${result.throwable.message}")
                    tracker.logError(
                        "remote_image_download_failed",
                        result.throwable.message,
                        null,
                        null,
                        result.throwable.message
                    )

                    // A retry builds and enqueues a new request through this same method, passing
                    // the callbacks along. Once the limit is reached, onDownloadFailed runs, and
                    // the photo stays in downloadQueue.
                    if (photo.downloadAttempts < MAX_DOWNLOAD_ATTEMPTS) {
                        downloadFullImageToDisk(photo, onDownloadCompleted, onDownloadFailed)
                    } else {
                        onDownloadFailed?.invoke(photo)
                    }
                }

                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    Timber.i("Downloading full image with Coil")

                    launch {
                        // The bitmap is written as a PNG to a randomly named cache file on the IO
                        // dispatcher. PNG is lossless, so the quality argument has no effect.
                        val bitmap = result.image.toBitmap()

                        val file =
                            File(cacheDir, "${UUID.randomUUID()}.png")
                        val fileOutputStream = FileOutputStream(file)
                        try {
                            withContext(Dispatchers.IO) {
                                bitmap.compress(
                                    Bitmap.CompressFormat.PNG,
                                    DEFAULT_BITMAP_QUALITY,
                                    fileOutputStream
                                )
                                fileOutputStream.close()
                            }

                            // Copies the cache file into the image files directory. A null path is
                            // turned into an IOException, so it goes through the same failure
                            // handling as a write error.
                            val path =
                                file.saveToImageFilesDirectory(this@BaseActivityKotlin, tracker)
                                    ?: throw IOException("Failed to save image to disk")

                            photo.localFileUriString = Uri.parse("file://$path").toString()

                            // Dimensions from the decoded image are filled in only when the photo
                            // lacks a positive width or height.
                            if (photo.width <= 0 || photo.height <= 0) {
                                photo.width = result.image.width
                                photo.height = result.image.height
                            }
                            // Success resets the counter and removes the photo from the queue
                            // before the callback runs. The temporary cache file is deleted only
                            // after a completion callback has run on the main thread.
                            photo.resetDownloadAttempts()
                            downloadQueue.remove(photo)

                            onDownloadCompleted?.let {
                                withContext(Dispatchers.Main) {
                                    it.invoke(photo)
                                    file.delete()
                                }
                            }
                        } catch (e: IOException) {
                            Timber.e("Failed to save image bitmap with Coil: ${e.message}")
                            tracker.logError(
                                "remote_image_download_failed",
                                e.message,
                                null,
                                null,
                                e.message
                            )
                            // Only IOException is caught here. The failure callback runs on the
                            // main thread, and the photo stays queued.
                            withContext(Dispatchers.Main) {
                                onDownloadFailed?.invoke(photo)
                            }
                        }
                    }
                }
            }).build()

        SingletonImageLoader.get(this).enqueue(imageRequest)
    }

    fun removeItemFromDownloadQueue(photo: Photo) {
        downloadQueue.remove(photo)
    }

    fun getDownloadQueueSize(): Int = downloadQueue.size

    /**
     * Runs only when every queued photo has used all its attempts. Each one then gets a reset
     * counter and a fresh download.
     */
    fun retryDownloads() {
        if (!isDownloadingRemoteImages()) {
            for (photo in downloadQueue) {
                photo.resetDownloadAttempts()
                downloadFullImageToDisk(photo)
            }
        }
    }

    fun isDownloadingRemoteImages(): Boolean {
        // True while any queued photo still has attempts left. For example, a queue holding photos
        // at 5 and 2 attempts returns true, so retryDownloads does nothing.
        return downloadQueue.any { it.downloadAttempts < MAX_DOWNLOAD_ATTEMPTS }
    }

    override fun savePrintServiceSettings() {
        // Saves the order's current print service settings through GeneralUtils.
        GeneralUtils.savePrintServiceSettings(this, sPrinticularOrder.printServiceSettings)
    }

    /**
     * Draws a view onto a bitmap
     */
    fun createDrawableFromView(view: View): Bitmap {
        // Lays the view out at the full display size with wrap-content params. The bitmap is then
        // sized to the measured width and height and drawn in ARGB_4444.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        view.isDrawingCacheEnabled = true
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        view.buildDrawingCache()
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight,
            Bitmap.Config.ARGB_4444
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        view.isDrawingCacheEnabled = false
        return bitmap
    }

    protected fun updateDefaultProductTemplates() {
        // Without a selected region or its print services, the method returns before doing any
        // work.
        val printServices =
            sPrinticularOrder.selectedRegion?.clientRegionPrintServices?.mapNotNull {
                it.printService
            } ?: return

        // Collects the default template ids of all products across all print services, then drops
        // those already cached in the order. Duplicates remain; for example, ids 3, 3 and 5 with 5
        // cached lead to a request for 3 and 3.
        val defaultProductTemplateList = printServices
            .mapNotNull { printService -> printService.products }
            .flatten()
            .mapNotNull { it.defaultProductTemplateId }
            .filter { !sPrinticularOrder.defaultProductTemplates.keys.contains(it) }

        if (defaultProductTemplateList.isEmpty()) {
            return
        }

        // One SDK call fetches every missing template, and each result is stored under its id.
        // Only PrinticularSdkError is caught and logged, and a null response changes nothing.
        lifecycleScope.launch {
            try {
                val response = getSdk().getProductTemplatesByIds(defaultProductTemplateList)

                response?.forEach { template ->
                    sPrinticularOrder.defaultProductTemplates[template.id] = template
                }
            } catch (error: PrinticularSdkError) {
                tracker.logError(
                    "failed_to_get_templates",
                    "Failed to get default product templates",
                    null,
                    error.code,
                    error.message
                )
            }
        }
    }

    /**
     * Empty default. As an override it stays open, so subclasses can replace it.
     */
    override fun updateProgressButtons() {}
}
