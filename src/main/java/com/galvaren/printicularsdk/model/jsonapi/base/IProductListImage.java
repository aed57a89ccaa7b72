/*
 * An image of a product list. Height, size and width are ints, so they are never null.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductListImage {
    String getHash();

    String getMimeType();

    String getName();

    String getUrl();

    int getHeight();

    int getSize();

    int getWidth();

    IProductListImageMetaData getProductListImageMetaData();
}
