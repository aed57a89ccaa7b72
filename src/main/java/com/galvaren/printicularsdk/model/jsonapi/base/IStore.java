/*
 * Describes a store: its print service, products, territory, location, address, contact details,
 * fulfillment type and currency. Id, distance and product codes are the only members with setters,
 * so they are the only ones a caller can change once the store is loaded.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.FulfillmentType;

import java.io.Serializable;
import java.util.List;

public interface IStore extends Serializable {
    String getId();

    void setId(String id);

    /**
     * Distance is a nullable Double, so callers must handle a store with no distance.
     */
    Double getDistance();

    void setDistance(Double distance);

    IPrintService getPrintService();

    List<IProduct> getProducts();

    String getName();

    ITerritory getTerritory();

    String getRetailerStoreId();

    Double getLatitude();

    Double getLongitude();

    String getMapUrl();

    String getLine1();

    String getLine2();

    String getCity();

    String getState();

    String getPostalCode();

    String getCountry();

    String getCountryCode();

    String getDefaultSquareProductId();

    String getDefaultRectangleProductId();

    String getStoreType();

    String getRetailerId();

    String getPhone();

    String getNote();

    FulfillmentType getFulfillmentType();

    String getEstimatedPickupTime();

    String getCurrency();

    String[] getProductCodes();

    void setProductCodes(String[] productCodes);
}
