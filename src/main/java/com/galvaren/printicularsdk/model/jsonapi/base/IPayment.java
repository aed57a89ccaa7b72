/*
 * Payment of an order: its type plus the Stripe customer id, customer secret and key.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IPayment {
    String getType();

    String getStripeCustomerId();

    String getStripeCustomerSecret();

    String getStripeEthemeralKey();
}
