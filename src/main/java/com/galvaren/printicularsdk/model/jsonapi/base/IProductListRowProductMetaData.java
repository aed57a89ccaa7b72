package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * Meta data of a product in a product list row; no members are read.
 */
public interface IProductListRowProductMetaData {
}
