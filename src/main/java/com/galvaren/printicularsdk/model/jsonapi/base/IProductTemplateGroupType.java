/*
 * A product template group, with a group type string and a name.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

public interface IProductTemplateGroupType {
    String getGroupType();

    String getName();
}
