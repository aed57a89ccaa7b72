package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A tracking code attached to an order.
 */
public interface IOrderTrackingCode {
    String getId();
}
