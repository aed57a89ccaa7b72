package com.zenvatia.printicularandroid.model.v2;

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct;

/**
 * The line item of a product-first cart item; its photos are the ones added to the product.
 */
public class ProductFirstLineItem extends V2LineItem {

    public ProductFirstLineItem(IProduct product) {
        super(product);
    }
}
