/*
 * Read access to a product image's URLs, pixel size, MIME type, hash and frame, with its meta data
 * both as a raw JSON tree and as a typed view.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.fasterxml.jackson.databind.JsonNode;

public interface IProductImage {
    String getId();

    String getUrl();

    String getThumbnailUrl();

    Integer getWidth();

    Integer getHeight();

    String getMimeType();

    String getHash();

    JsonNode getMetaData();

    IProductImageMetaData getProductImageMetaData();

    void setProductImageMetaData(IProductImageMetaData productImageMetaData);

    IProductImageFrame getProductImageFrame();
}
