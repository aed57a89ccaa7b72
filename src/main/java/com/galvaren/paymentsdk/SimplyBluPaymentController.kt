/*
 * Builds card data for the Simplify SDK and asks it for a card token, returning the result as an
 * RxJava Single. Both getCardToken overloads pass their fields through getCard to build the card
 * map. The first overload maps the response down to its id string. The second adds amount,
 * currency and description as secure request data and returns the whole response map. One Simplify
 * instance, built from the key at construction, serves every call.
 */
package com.galvaren.paymentsdk

import android.util.Log
import com.simplify.android.sdk.Simplify
import com.simplify.android.sdk.SimplifyMap
import io.reactivex.Single

class SimplyBluPaymentController(key: String) {
    /**
     * Public and mutable, so assigning a new instance changes the client that every later token
     * request uses.
     */
    var simplify: Simplify = Simplify(key)

    fun getCardToken(number: String, expirationMonth: String, expirationYear: String,
                     cvc: String, addressZip: String?): Single<String> {

        val card = getCard(number, expirationMonth, expirationYear, cvc, addressZip)

        return createObservable(card)
    }

    /**
     * The amount is rounded to a whole number of cents, so 19.99 becomes 1999 even though 19.99 *
     * 100 evaluates slightly below 1999.
     */
    fun getCardToken(number: String, expirationMonth: String, expirationYear: String,
                     cvc: String, addressZip: String?, amount: Double,
                     currencyCode: String, description: String): Single<SimplifyMap> {

        val card = getCard(number, expirationMonth, expirationYear, cvc, addressZip)

        // Amount is sent in cents
        val secureRequestData = SimplifyMap()
                .set("amount", Math.round(amount * 100).toInt())
                .set("currency", currencyCode)
                .set("description", description)

        return createCardObservable(card, secureRequestData)
    }

    /**
     * The year is cut to its last two digits, so "2027" becomes "27". A year of two characters
     * or fewer is sent as is.
     */
    private fun getCard(number: String, expirationMonth: String,
                        expirationYear: String, cvc: String,
                        addressZip: String?): SimplifyMap {
        // Only the two-digit year is sent
        val card = SimplifyMap()
                .set("number", number)
                .set("expMonth", expirationMonth)
                .set("expYear", expirationYear.takeLast(2))
                .set("cvc", cvc)

        // A null or blank ZIP code is left out of the map entirely rather than sent empty.
        if (!addressZip.isNullOrBlank()) {
            card.set("addressZip", addressZip)
        }

        return card
    }

    private fun createObservable(card: SimplifyMap, secureRequestData: SimplifyMap? = null): Single<String> {
        // An error from the SDK passes through flatMap untouched; on success only the id reaches
        // the caller and every other response field is dropped.
        return simplify.createCardToken(card, secureRequestData)
                .flatMap { data ->
                    Log.d("SimplyBlu", "Card token created")
                    Single.just(data["id"].toString())
                }
    }

    private fun createCardObservable(card: SimplifyMap, secureRequestData: SimplifyMap? = null): Single<SimplifyMap> {
        // Unlike createObservable, the response is returned as is, so callers read its fields
        // themselves.
        return simplify.createCardToken(card, secureRequestData)
    }
}
