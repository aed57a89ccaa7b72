/*
 * A link from a parent product list to a child product list, with a sort order and meta data.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductListList {
    IProductList getParentProductList();

    IProductList getChildProductList();

    int getSortOrder();

    IProductListListMetaData getMetaData();
}
