/*
 * Read-only view of an order: its id, status and creation time, the customer's contact and address
 * fields, the store or print service that fulfils it, its line items and total quantity, payment
 * and shipping options, money totals, and the client and referral details sent with it.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.V2Address;
import com.galvaren.printicularsdk.model.jsonapi.V2Image;
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem;
import com.galvaren.printicularsdk.model.jsonapi.V2PrintService;
import com.galvaren.printicularsdk.model.jsonapi.V2Store;

import java.util.List;

/**
 * Getter-form interface of an order. Money amounts are the strings the backend sent.
 */
public interface IOrder {
    String getId();

    /**
     * The status is a plain String rather than an enum, so callers compare it by value.
     */
    String getStatus();

    String getCreatedAt();

    String getTimeZone();

    String getFirstName();

    String getLastName();

    String getEmailAddress();

    String getPhoneNumber();

    String getAddressLine1();

    String getAddressLine2();

    String getCity();

    String getState();

    String getPostalCode();

    String getPostCode();

    String getCountry();

    /**
     * getAddress, getStore and getPrintService return concrete V2 classes rather than interfaces,
     * so an implementation is tied to those types.
     */
    V2Address getAddress();

    V2Store getStore();

    V2PrintService getPrintService();

    String getFulfillmentType();

    List<ILineItem> getLineItems();

    /**
     * The same line items as getLineItems, typed as V2LineItem.
     */
    List<V2LineItem> getSingleLineItems();

    V2Image getThumbnail();

    /**
     * totalQuantity is a nullable Integer, so a missing value must be told apart from zero.
     */
    Integer getTotalQuantity();

    IPayment getPayment();

    /**
     * Shipping option amounts are Doubles, while the order's own totals below are strings.
     */
    List<IShippingOption> getShippingOptions();

    IGiftCertificate getGiftCertificate();

    String getCurrency();

    String getSubtotal();

    String getSubtotalDiscount();

    String getDiscount();

    String getFreight();

    String getFreightDiscount();

    String getTaxTotal();

    String getServiceFee();

    String getTotal();

    String getAmountDueInStore();

    String getCouponCode();

    String getReferralCode();

    String getReferralPartner();

    String getNonce();

    String getDeviceToken();

    String getClientName();

    String getClientVersion();

    String getUserAgent();

    String getAppUrl();

    String[] getDisplayOrderIds();

    String[] getTrackingUrls();

    /**
     * A boxed Boolean, so null must be handled apart from false.
     */
    Boolean isReOrderable();
}
