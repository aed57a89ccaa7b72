package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A gift certificate applied to an order. V2 orders carry none.
 */
public interface IGiftCertificate {
}
