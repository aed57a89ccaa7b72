/*
 * Payment settings made of three configurations: pay in store, no payment and Stripe. All three
 * are non-null, so an implementation must supply each of them.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.NoPaymentConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PayInStoreConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.StripeConfig

interface IPaymentConfig {
    val payInStoreConfig: PayInStoreConfig
    val noPaymentConfig: NoPaymentConfig
    val stripeConfig: StripeConfig
}
