/*
 * Getter-only view of a category image: its URL, file details, dimensions and meta data.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface ICategoryImage {
    String getHash();

    String getMime();

    String getUrl();

    Integer getHeight();

    Integer getWidth();

    IProductImageMetaData getProductImageMetaData();
}
