/*
 * An order line item: its product, a changeable quantity, prices both as numbers and as backend
 * strings, and the original and processed images.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.V2Image;

public interface ILineItem {
    IProduct getProduct();

    int getQuantity();

    void setQuantity(int quantity);

    /**
     * The unit price is a primitive double and can't be null, unlike the subtotal and total prices
     * below.
     */
    double getUnitPrice();

    Double getSubTotalPrice();

    Double getTotalPrice();

    /**
     * The amounts as the backend sent them.
     */
    String getSubtotal();

    String getTotal();

    V2Image getOriginalImage();

    V2Image getProcessedImage();

    Boolean isReOrderable();
}
