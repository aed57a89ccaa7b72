/*
 * A named row in a product list, with an int sort order and the row's products.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

public interface IProductListRow {
    String getName();

    String getDisplayName();

    int getSortOrder();

    IProductListRowMetaData getMetaData();

    List<IProductListRowProduct> getProductListRowProducts();
}
