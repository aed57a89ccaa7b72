/*
 * Defines the contract between a screen that can show a promotional dialog and a presenter that
 * fetches promo content by id and reports it back to a subscribed view.
 */
package com.zenvatia.printicularandroid.screen.dynamicLink

import android.content.SharedPreferences

import com.galvaren.printicularsdk.model.jsonapi.content.Content
import com.zenvatia.printicularandroid.core.BaseView

interface DynamicLinkContract {
    interface View : BaseView {
        fun showPromoDialog(content: Content, isOnFirstScreen: Boolean)
    }

    interface Presenter {
        suspend fun getContent(id: String, isOnFirstScreen: Boolean, sharedPreferences: SharedPreferences)
        fun subscribe(view: View)
        fun unsubscribe()
    }
}
