/*
 * Getter interface for a client region: its names, slug and country codes, its user flow, the
 * print services and product lists offered there, and the default print services for delivery and
 * for pickup. Its availability flags are primitive booleans, so they always have a value.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import java.util.List;

public interface IClientRegion {
    String getName();

    String getDisplayName();

    String getSlug();

    String[] getCountryCodes();

    UserFlowType getUserFlow();

    List<IClientRegionPrintService> getClientRegionPrintServices();

    List<IClientRegionProductList> getClientRegionProductLists();

    IClientRegionPrintService getDefaultDeliveryPrintService();

    IClientRegionPrintService getDefaultPickupPrintService();

    boolean isDeliveryAvailable();

    boolean isPickupAvailable();

    boolean isForAllCountries();

    boolean isSingleRetailer();
}
