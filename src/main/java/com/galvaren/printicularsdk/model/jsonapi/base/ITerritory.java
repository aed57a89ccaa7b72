package com.galvaren.printicularsdk.model.jsonapi.base;

/**
 * A territory (country) a store or a content item belongs to.
 */
public interface ITerritory {
    String getName();

    String getCountryCode();
}
