/*
 * Read-only configuration of a print service for one client: the print service itself, its default
 * rectangle and square products, payment settings, and support and legal contact details.
 */
package com.galvaren.printicularsdk.model.jsonapi.base;

import com.galvaren.printicularsdk.model.jsonapi.PaymentConfig;

public interface IClientPrintService {
    String getId();

    IPrintService getPrintService();

    IProduct getDefaultRectProduct();

    IProduct getDefaultSquareProduct();

    PaymentConfig getPaymentConfig();

    String getPrivacyPolicyUrl();

    String getSupportEmail();

    String getTermsAndConditionsUrl();
}
