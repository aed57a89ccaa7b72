/*
 * Stand-in for com.stripe.android.view.CardInputListener of Stripe's Android SDK (com.stripe:payments-core): callbacks of
 * the card entry widget as its fields gain focus or are completed.
 */
package com.stripe.android.view

interface CardInputListener {
    enum class FocusField {
        CardNumber,
        ExpiryDate,
        Cvc,
        PostalCode
    }

    fun onFocusChange(focusField: FocusField)

    fun onCardComplete()

    fun onExpirationComplete()

    fun onCvcComplete()

    fun onPostalCodeComplete()
}
