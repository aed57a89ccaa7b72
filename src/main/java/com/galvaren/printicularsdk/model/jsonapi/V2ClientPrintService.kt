/*
 * Models a "ClientPrintService" resource that ties a client to one print service and carries
 * settings for that service: default products for rectangular and square formats, a payment
 * config, and support and legal links. The converter fills every field from the response, and only
 * the print service link has a setter.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import java.io.Serializable

@Type("ClientPrintService")
class V2ClientPrintService : Serializable, IClientPrintService {
    @Id
    private var id: String? = null

    @Relationship("defaultRectProduct")
    private var defaultRectProduct: V2Product? = null

    @Relationship("defaultSquareProduct")
    private var defaultSquareProduct: V2Product? = null

    @JsonProperty("paymentConfig")
    private var paymentConfig: PaymentConfig? = null

    @JsonProperty("supportUrl")
    private var supportUrl: String? = null

    @JsonProperty("supportEmail")
    private var supportEmail: String? = null

    @JsonProperty("termsAndConditionsUrl")
    private var termsAndConditionsUrl: String? = null

    @JsonProperty("privacyPolicyUrl")
    private var privacyPolicyUrl: String? = null

    @Relationship("printService")
    private var printService: V2PrintService? = null

    /**
     * Both default product links are returned as IProduct and are null when the response names no
     * such relationship.
     */
    override fun getDefaultRectProduct(): IProduct? {
        return defaultRectProduct
    }

    override fun getDefaultSquareProduct(): IProduct? {
        return defaultSquareProduct
    }

    override fun getId(): String? {
        return id
    }

    override fun getPaymentConfig(): PaymentConfig? {
        return paymentConfig
    }

    /**
     * Returns the concrete V2PrintService type rather than the interface type.
     * V2Client.getPrintServices collects these values and skips the null ones.
     */
    override fun getPrintService(): V2PrintService? {
        return printService
    }

    override fun getPrivacyPolicyUrl(): String? {
        return privacyPolicyUrl
    }

    override fun getSupportEmail(): String? {
        return supportEmail
    }

    /**
     * This getter is not an override, so it is reachable only through the concrete class, not
     * through IClientPrintService.
     */
    fun getSupportUrl(): String? {
        return supportUrl
    }

    override fun getTermsAndConditionsUrl(): String? {
        return termsAndConditionsUrl
    }

    fun setPrintService(printService: V2PrintService) {
        this.printService = printService
    }
}
