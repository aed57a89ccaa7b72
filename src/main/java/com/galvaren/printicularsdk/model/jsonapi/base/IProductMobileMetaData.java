/*
 * Mobile meta data of a product: a nullable best-seller flag.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductMobileMetaData {
    Boolean isBestSeller();
}
