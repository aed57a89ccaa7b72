/*
 * Provides a base activity that picks up a promotion id from an install referrer extra, a
 * deep-link callback or a promotion_id query parameter, then shows the matching promo dialog. Ids
 * are written to the shared order, and checkAppsFlyerPromo starts a fetch once per id through
 * handlePromotion, which runs the presenter in the lifecycle coroutine scope. The presenter calls
 * back into showPromoDialog. That method may instead send the user to the first screen and leave a
 * flag so the dialog appears there. The presenter and deep-link listener are attached on resume
 * and detached on pause.
 */
package com.zenvatia.printicularandroid.screen.dynamicLink.view

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.lifecycle.lifecycleScope

import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.model.ContentRepository
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant
import com.zenvatia.printicularandroid.screen.choosecategory.view.ChooseCategoryActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.ChooseCategory2Activity
import com.zenvatia.printicularandroid.screen.dynamicLink.DynamicLinkContract
import com.zenvatia.printicularandroid.screen.dynamicLink.presenter.DynamicLinkPresenter
import com.zenvatia.printicularandroid.ui.PromoDialogViewHolder
import com.zenvatia.printicularandroid.util.configuration.LocalConfigurationSettings

import kotlinx.coroutines.launch

import timber.log.Timber

abstract class DynamicLinkActivityKotlin : BaseActivityKotlin(), DynamicLinkContract.View {

    /**
     * Created in onCreate before any lifecycle callback uses it; reading it earlier throws.
     */
    private lateinit var presenter: DynamicLinkContract.Presenter

    /**
     * Records whether promo checking was enabled at creation, so onResume re-registers the
     * deep-link listener that onPause removes.
     */
    private var subscribesForDeepLink = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialPresenter()
        presenter.subscribe(this)
        val promoId: String?
        val app = application as PrinticularApplication
        // When the application reports no promo check, no referrer is parsed and no deep-link
        // listener is registered, though onResume still reads the promotion_id parameter.
        if (app.checkForPromo()) {
            val bundle = intent.extras
            if (bundle != null) {
                // Promo id passed through the market referrer
                val marketReferrer = bundle.get("market_referrer")
                if (marketReferrer != null) {
                    // The referrer is a bare query string, so a placeholder host and question mark
                    // are prepended to let Uri parse its parameters; a referrer of
                    // deep_link_sub1=ABC yields the promo id ABC.
                    val uri = Uri.parse("test.com?" + marketReferrer)
                    promoId = uri?.getQueryParameter("deep_link_sub1")
                    promoId?.let {
                        sPrinticularOrder.promoId = it
                        checkAppsFlyerPromo()
                    }
                }
            }

            // Each deep-link result only reruns the promo check; the result itself is not read
            // here.
            app.subscribeForDeepLink { result ->
                checkAppsFlyerPromo()
            }
            subscribesForDeepLink = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Resubscribing pairs with the unsubscribe in onPause, so content fetched while paused is
        // deferred rather than shown.
        presenter.subscribe(this)
        if (subscribesForDeepLink) {
            (application as PrinticularApplication).subscribeForDeepLink { result ->
                checkAppsFlyerPromo()
            }
        }
        // A promotion_id in the launching intent's data replaces any promo id already on the
        // order.
        if (intent?.data?.getQueryParameter("promotion_id") != null) {
            val promoId: String? = intent.data?.getQueryParameter("promotion_id")
            PrinticularApplication.getPrinticularOrder().promoId = promoId
        }
        // Runs on every resume; the hasLoadedPromo flag keeps an already fetched promo from being
        // fetched again.
        checkAppsFlyerPromo()
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
        (application as PrinticularApplication).unsubscribeForDeepLink()
    }

    override fun onDestroy() {
        (application as PrinticularApplication).unsubscribeForDeepLink()
        super.onDestroy()
    }

    /**
     * Detaches the view so no dialog follows a failed link lookup, then logs the error locally and
     * to analytics without an error code.
     */
    fun onFailure(e: Exception) {
        presenter.unsubscribe()
        Timber.e("No Dynamic Links", e)
        tracker.logError("failed_to_get_dynamic_link", null, null, null, e.message)
    }

    fun checkAppsFlyerPromo() {
        Timber.d("DynamicLinkActivityKotlin", "checkAppsFlyerPromo")
        // A fetch starts only when an id is set and no promo has been loaded yet; the presenter
        // clears hasLoadedPromo on an SDK error so a later call retries.
        if (sPrinticularOrder.promoId != null && !sPrinticularOrder.hasLoadedPromo) {
            val promoId = sPrinticularOrder.promoId
            handlePromotion(promoId)
        }
    }

    private fun handlePromotion(promotionId: String) {
        sPrinticularOrder.promoId = promotionId
        // Marked loaded before the fetch begins, so checks from onResume or the deep-link callback
        // during the request do not launch a second one.
        sPrinticularOrder.hasLoadedPromo = true
        val categoryScreenVariant =
            LocalConfigurationSettings.getCurrentCategoryScreenVariant(this)
        val isOnFirstScreen: Boolean
        // The first screen is the photo screen when the category screen variant is NONE, otherwise
        // a category screen; for example, ChooseCategoryActivity with variant NONE gives false, as
        // does any other activity type.
        if (this is AddPhotosActivity) {
            isOnFirstScreen = categoryScreenVariant == CategoryScreenVariant.NONE
        } else {
            isOnFirstScreen =
                (this is ChooseCategoryActivity || this is ChooseCategory2Activity) && categoryScreenVariant != CategoryScreenVariant.NONE
        }
        // Launched in lifecycleScope, so the fetch is cancelled if the activity is destroyed
        // before it completes.
        lifecycleScope.launch {
            // The presenter compares the content's coupon against these private preferences to
            // skip promos already stored.
            val sharedPreferences: SharedPreferences =
                this@DynamicLinkActivityKotlin.getSharedPreferences(
                    "PromoCouponKey",
                    Context.MODE_PRIVATE
                )
            presenter.getContent(promotionId, isOnFirstScreen, sharedPreferences)
        }
    }

    private fun initialPresenter() {
        presenter = DynamicLinkPresenter(sPrinticularOrder, tracker, getSdk())
    }

    override fun showPromoDialog(content: Content, isOnFirstScreen: Boolean) {
        // An earlier dialog is dismissed and the flag cleared so the new promo can be shown.
        if (isShowingDialog) {
            if (dialog != null) {
                dialog?.dismiss()
                isShowingDialog = false
            } else {
                isShowingDialog = false
            }
        }
        if (!isShowingDialog) {
            // Content that asks for the first screen while this activity is not it is deferred:
            // the flag is set, the user is sent back, and nothing is shown here.
            if (content.contentData?.isRedirectToFirstScreen == true && !isOnFirstScreen) {
                sPrinticularOrder.shouldShowPromoDialog = true
                revertToFirstScreen()
                return
            } else {
                sPrinticularOrder.shouldShowPromoDialog = false
            }

            // Only the Landing promo information is used, and the dialog appears only when that
            // information exists and all its conditions hold for the current order.
            val contentRepository = ContentRepository()
            val promoInformation = contentRepository.getPromoInformation(
                "Landing",
                sPrinticularOrder,
                this@DynamicLinkActivityKotlin
            );
            if (promoInformation != null && promoInformation.doesMeetAllConditions(sPrinticularOrder)) {
            val promoButtonOnClickListener = View.OnClickListener { view ->
                val button = view as Button
                tracker.logEvent(
                    AnalyticsInterface.Category.USER_INTERACTION,
                    AnalyticsInterface.SubCategory.TMOBILE,
                    "tap_tmobile_dialog_positive_button",
                    "Landing" + "_" + button.text.toString(),
                    null
                )
                dialog?.dismiss()
            }
                val promoDialogViewHolder = PromoDialogViewHolder()
                promoDialogViewHolder.initPromoDialog(
                    this@DynamicLinkActivityKotlin,
                    promoInformation,
                    promoButtonOnClickListener
                )
                // Built as cancelable so the user can dismiss it, with a transparent background so
                // only the custom view shows.
                dialog = MaterialDialog.Builder(this@DynamicLinkActivityKotlin)
                    .customView(promoDialogViewHolder.view, false)
                    .backgroundColorRes(R.color.colorTransparent).cancelable(true).build()

                // Showing a dialog on a finishing activity can fail with a bad window token, so in
                // that case neither the view event nor the flag is recorded.
                if (!isFinishing) {
                    tracker.logEvent(
                        AnalyticsInterface.Category.USER_INTERACTION,
                        AnalyticsInterface.SubCategory.TMOBILE,
                        "view_tmobile_dialog",
                        "Landing",
                        null
                    )
                    // Setting the flag lets the next showPromoDialog call dismiss this dialog
                    // first.
                    isShowingDialog = true
                    dialog?.show()
                }
            }
        }
    }
}
