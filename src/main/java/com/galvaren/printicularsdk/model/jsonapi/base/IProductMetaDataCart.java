/*
 * Cart colors for a product's line item row and price, given as strings.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductMetaDataCart {
    String lineItemRowColor();

    String lineItemPriceColor();
}
