/*
 * A named product list that forms a tree: child lists are reached through list-to-list links, and
 * it also holds images, meta data and rows of products.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

public interface IProductList {
    String getListKey();

    String getName();

    String getDisplayName();

    List<IProductListImage> getProductListImages();

    List<IProductListList> getChildProductListLists();

    IProductListMetaData getProductListMetaData();

    List<IProductListRow> getProductListRows();
}
