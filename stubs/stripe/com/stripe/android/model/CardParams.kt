/*
 * Stand-in for com.stripe.android.model.CardParams of Stripe's Android SDK (com.stripe:payments-core): the card details
 * the card entry widget hands out once they are complete.
 */
package com.stripe.android.model

class CardParams(
    internal val number: String,
    val expMonth: Int,
    val expYear: Int,
    internal val cvc: String?
) {
    /**
     * The last four digits of the card number.
     */
    val last4: String
        get() = number.takeLast(4)
}
