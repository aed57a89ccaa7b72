/*
 * Turns Stripe card parameters into a token id delivered through a Single.
 */
package com.galvaren.paymentsdk

import com.stripe.android.Stripe
import com.stripe.android.model.CardParams
import com.stripe.android.model.Token
import io.reactivex.Single

class StripePaymentController(private val stripe: Stripe) {
    fun getCardToken(cardParams: CardParams): Single<String> {
        // The blocking Stripe call runs on whichever thread subscribes, and a null token is
        // emitted as an empty string, not as an error.
        return Single.create { emitter ->
            val token: Token? = stripe.createCardTokenSynchronous(cardParams, null, null)
            emitter.onSuccess(token?.id ?: "")
        }
    }
}
