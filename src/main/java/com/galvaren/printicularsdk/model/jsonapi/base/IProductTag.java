/*
 * A named tag attached to a product.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductTag {
    String getName();
}
