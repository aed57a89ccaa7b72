package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Every flag is a Boolean, so null must be handled apart from false.
 */
public interface IProductImageMetaData {
    Boolean isFeature();

    String getLocale();

    Boolean isThumbnail();

    Boolean isPreview();

    IPhotoBookImageMetaData getPhotoBookMetaData();

    IMobileMetaData getMobileMetaData();

    IProductImageFrame getProductImageFrame();
}
