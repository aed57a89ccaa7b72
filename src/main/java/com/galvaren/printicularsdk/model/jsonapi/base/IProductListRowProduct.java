package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductListRowProduct {
    IProduct getProduct();

    int getSortOrder();

    IProductListRowProductMetaData getMetaData();

    /**
     * Whether this is the row's default product.
     */
    Boolean isDefault();
}
