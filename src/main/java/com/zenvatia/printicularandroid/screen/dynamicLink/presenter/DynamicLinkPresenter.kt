/*
 * Fetches promotion content by id through the SDK, records on the order that a promo was loaded,
 * and hands the content to whichever view is currently subscribed. Callers subscribe and
 * unsubscribe a view around its visible lifetime. When a result arrives with no view attached, a
 * flag on the order defers the dialog instead.
 */
package com.zenvatia.printicularandroid.screen.dynamicLink.presenter

import android.content.SharedPreferences

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.dynamicLink.DynamicLinkContract
import com.zenvatia.printicularandroid.util.PromoUtils

import timber.log.Timber

class DynamicLinkPresenter(
    val printicularOrder: PrinticularOrder,
    val tracker: AnalyticsTracker,
    val printicularSDK: PrinticularSDK
) : DynamicLinkContract.Presenter {

    /**
     * Null while no screen is subscribed; getContent checks it to choose between showing and
     * deferring.
     */
    private var view: DynamicLinkContract.View? = null

    override fun subscribe(view: DynamicLinkContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        view = null
    }

    override suspend fun getContent(
        id: String,
        isOnFirstScreen: Boolean,
        sharedPreferences: SharedPreferences
    ) {
        try {
            val content = printicularSDK.getContent(id)
            printicularOrder.hasLoadedPromo = true
            content.printServicesList?.let {
                // A list with exactly one print service selects that service on the order; zero or
                // several services leave the current choice unchanged.
                if (it.size == 1) {
                    printicularOrder.printService = it.first()
                }
            }
            // Content whose coupon is already recorded in the given preferences is not shown
            // again.
            if (!PromoUtils().checkSharedPreferencesIfCouponIsPresent(
                    sharedPreferences,
                    content
                )
            ) {
                BaseActivityKotlin.sPrinticularOrder.content = content
                view?.showPromoDialog(content, isOnFirstScreen)
                if (view == null) {
                    printicularOrder.shouldShowPromoDialog = true
                }
            }
        } catch (e: PrinticularSdkError) {
            Timber.e("No Dynamic Links", e)
            // Resetting the flag lets a later promo check retry the fetch; only
            // PrinticularSdkError is caught here, so other exceptions reach the caller.
            printicularOrder.hasLoadedPromo = false
            tracker.logError("failed_to_get_dynamic_link_content", null, null, e.code, e.message)
        }
    }
}
