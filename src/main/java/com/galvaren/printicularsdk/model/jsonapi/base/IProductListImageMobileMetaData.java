/*
 * Mobile flags of a product list image; each one is a Boolean that may be null.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductListImageMobileMetaData {
    Boolean isSelected();

    Boolean isThumbnail();

    Boolean isTabIcon();
}
