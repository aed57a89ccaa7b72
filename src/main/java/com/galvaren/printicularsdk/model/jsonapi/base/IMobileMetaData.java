package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * The "mobile" part of a product image's meta data.
 */
public interface IMobileMetaData {
    Boolean isThumbnail();

    IPhotoBookImageMetaData getPhotoBookMetaData();
}
