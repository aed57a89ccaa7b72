package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so every implementation's fields must be serializable too. Every member may be
 * null, including the Boolean flags.
 */
public interface IPrintService extends Serializable {
    /**
     * id and products are the only writable members; everything else is read-only through this
     * interface.
     */
    String getId();

    void setId(String id);

    String getName();

    String getDisplayName();

    List<IProduct> getProducts();

    void setProducts(List<IProduct> products);

    FulfillmentType getFulfillmentType();

    String getDefaultCurrency();

    Boolean hasSmsNotifications();

    Boolean hasCoupons();

    /**
     * The maximum sum of prints allowed for this print service.
     *
     * @return printQuantityLimit
     */
    Integer getPrintQuantityLimit();

    /**
     * The maximum prints for each line item of a cart for this print service.
     *
     * @return printQuantityLimitPerLineItem
     */
    Integer getPrintQuantityLimitPerLineItem();

    /**
     * Whether clients may only display the prices returned by the server.
     *
     * @return doesEnforceRetailerPricing
     */
    Boolean doesEnforceRetailerPricing();

    /**
     * The default rectangle product ID of this print service.
     *
     * @return defaultRectangleProductId
     */
    String getDefaultRectangleProductId();

    /**
     * The default square product ID of this print service.
     *
     * @return defaultSquareProductId
     */
    String getDefaultSquareProductId();

    /**
     * Whether tax should be displayed for this print service.
     */
    Boolean shouldDisplayTax();

    /**
     * The meta data of this print service.
     *
     * @return metaData
     */
    IPrintServiceMetaData getMetaData();
}
