/*
 * Stores, reads and deletes saved-card data in SharedPreferences and passes card-scanner results
 * to the attached view. subscribe attaches the view and unsubscribe clears it; onScanCard and
 * onCardScanned dereference it with !!, so they need a subscribed view. The customer id key is
 * suffixed with the print service id, while the last-four-digits key is one shared key.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.presenter

import android.content.SharedPreferences
import cards.pay.paycardsrecognizer.sdk.Card
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.PaymentInfoState

class PaymentInfoPresenter : PlaceOrderNewContract.PaymentInfoPresenter {
    var view: PlaceOrderNewContract.PaymentInfoView? = null

    override fun subscribe(view: PlaceOrderNewContract.PaymentInfoView) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override fun deleteSavedCard(sharedPreferences: SharedPreferences, printServiceId: Int) {
        // Putting null removes the key from SharedPreferences; the last four digits are removed
        // whatever the print service.
        sharedPreferences.edit().putString("StripeCustomerId:" + printServiceId, null).apply()
        sharedPreferences.edit().putString("Last4Digits", null).apply()
        // Clears the in-memory customer id as well, so it does not outlive the stored one.
        PaymentInfoState.customerId = null
    }

    override fun saveLast4Digits(sharedPreferences: SharedPreferences, lastFourDigits: String) {
        sharedPreferences.edit().putString("Last4Digits", lastFourDigits).apply()
    }

    override fun getLast4Digits(sharedPreferences: SharedPreferences): String? {
        return sharedPreferences.getString("Last4Digits", null)
    }

    override fun getStripeCustomerId(sharedPreferences: SharedPreferences, printServiceId: Int): String? {
        // The key is the prefix followed by the id, so print service 7 uses a key ending in ":7".
        return sharedPreferences.getString("StripeCustomerId:" + printServiceId, null)
    }

    override fun onScanCard() {
        view!!.goToCardScanner()
    }

    override fun onCardScanned(card: Card?) {
        // A null result leaves the card fields unchanged.
        if (card == null) {
            return
        }

        view!!.setCardNumber(card.cardNumber)

        // For "04/27", the split gives two parts and the view receives expiry month 4, year 27;
        // any other number of parts skips the expiry.
        val expDate = card.expirationDate?.split("/")
        if (expDate != null && expDate.size == 2) {
            view!!.setCardExpiry(Integer.parseInt(expDate[0]), Integer.parseInt(expDate[1]))
        }
    }
}
