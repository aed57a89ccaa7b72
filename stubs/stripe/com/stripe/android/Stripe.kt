/*
 * Stand-in for com.stripe.android.Stripe of Stripe's Android SDK (com.stripe:payments-core). The real class sends the card
 * to Stripe's servers to make a token; this stand-in is a billing service that never pays: every card is declined and no
 * token is made, so a card order stays unpaid.
 */
package com.stripe.android

import android.content.Context
import com.stripe.android.model.CardParams
import com.stripe.android.model.Token

class Stripe(context: Context, publishableKey: String) {

    /**
     * Always declines: throws instead of returning a token, as the real SDK does for a declined card.
     */
    fun createCardTokenSynchronous(cardParams: CardParams, idempotencyKey: String? = null, stripeAccountId: String? = null): Token? {
        throw IllegalStateException("Your card was declined.")
    }
}
