/*
 * Links a product to a client, with an optional sort order.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IClientProduct {
    String getId();

    IProduct getProduct();

    Integer getSortOrder();
}
