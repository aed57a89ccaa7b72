/*
 * Ties a product list to a locale and a section string.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IClientRegionProductList {
    String getLocale();

    String getSection();

    IProductList getProductList();
}
