/*
 * Getter-only view of a child product list, exposing just its section.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IChildProductList {
    String getSection();
}
