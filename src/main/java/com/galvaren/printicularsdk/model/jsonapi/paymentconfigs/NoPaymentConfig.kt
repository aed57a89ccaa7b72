/*
 * Payment configuration with nothing beyond the shared display name, enabled flag and image.
 */
package com.galvaren.printicularsdk.model.jsonapi.paymentconfigs

class NoPaymentConfig : PaymentConfiguration() {
}
