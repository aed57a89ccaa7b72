/*
 * A shipping option for an order, with a sort order and its freight, tax, discount and total
 * amounts. Unlike IOrder's string totals, these amounts are nullable Doubles.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IShippingOption {
    String getId();

    String getName();

    String getDescription();

    Integer getSortOrder();

    Double getFreightSubtotal();

    Double getFreightDiscount();

    Double getFreightTax();

    Double getFreightTotal();

    Double getTax();

    Double getTotal();

    Double getTotalDiscount();
}
