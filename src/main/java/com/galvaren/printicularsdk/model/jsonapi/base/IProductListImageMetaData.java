/*
 * Meta data of a product list image, holding its mobile part.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductListImageMetaData {
    IProductListImageMobileMetaData getMobileMetaData();
}
