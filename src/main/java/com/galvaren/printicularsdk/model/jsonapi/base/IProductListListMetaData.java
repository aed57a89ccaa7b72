/*
 * Meta data of a product list link, with a nullable default flag.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductListListMetaData {
    Boolean isDefault();
}
