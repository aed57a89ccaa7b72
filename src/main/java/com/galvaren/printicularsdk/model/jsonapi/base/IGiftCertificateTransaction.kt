/*
 * A gift certificate transaction that exposes only its amount, which may be null.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

interface IGiftCertificateTransaction {
    val amount: Double?
}
