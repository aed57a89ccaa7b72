/*
 * Stand-in for com.stripe.android.model.Token of Stripe's Android SDK (com.stripe:payments-core): a card token. The stand-in
 * Stripe never makes one (every card is declined).
 */
package com.stripe.android.model

class Token(val id: String)
