/*
 * One price of a product for a retailer: currency, total, tax inclusion and timestamps.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IPrice {
    String getRetailerId();

    String getCurrency();

    Double getTotal();

    Boolean getTaxInclusive();

    Integer getProductId();

    String getCreatedAt();

    String getUpdatedAt();

    String getDeletedAt();
}
