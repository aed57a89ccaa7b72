/*
 * Stand-in for com.stripe.android.view.CardValidCallback of Stripe's Android SDK (com.stripe:payments-core): told after
 * every change whether the entered card is valid and which fields are not.
 */
package com.stripe.android.view

fun interface CardValidCallback {
    fun onInputChanged(isValid: Boolean, invalidFields: Set<Fields>)

    enum class Fields {
        Number,
        Expiry,
        Cvc,
        Postal
    }
}
