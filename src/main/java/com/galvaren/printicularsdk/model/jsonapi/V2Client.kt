/*
 * Models the top-level "Client" resource of a JSON:API response, filled by the jsonapi-converter.
 * The converter fills the @JsonProperty fields from the resource's attributes and the
 * @Relationship fields from linked resources such as regions, print services, products, fonts and
 * colors. Callers read it through IClient, whose getters mostly return the stored field or list as
 * is, typed as the interface, so null means the attribute or relationship was absent.
 * getPrintServices is the one getter that builds a new value: it flattens the client print
 * services into their print services. The setters let code build or adjust an instance outside
 * deserialization.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IClient
import com.galvaren.printicularsdk.model.jsonapi.base.IClientPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IClientProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import java.io.Serializable

@Type("Client")
class V2Client : Serializable, IClient {
    @JsonProperty("name")
    private var name: String? = null

    /**
     * Kept as the delivered String; getMinimumFontSize returns it unparsed.
     */
    @JsonProperty("minFontSize")
    private var minFontSize: String? = null

    @Relationship("templateTextColors")
    private var templateTextColors: List<V2ClientTemplateTextColor>? = null

    /**
     * The relationship key is "templateTextFonts" while the field is named templateFonts, so this
     * annotation value, not the field name, decides what gets filled.
     */
    @Relationship("templateTextFonts")
    private var templateFonts: List<V2ClientTemplateTextFont>? = null

    @JsonProperty("paymentConfig")
    private var paymentConfig: PaymentConfig? = null

    @Id
    private var id: String? = null

    @Relationship("clientRegions")
    private var clientRegions: List<V2ClientRegion>? = null

    @Relationship("clientPrintServices")
    private var clientPrintServices: List<V2ClientPrintService>? = null

    /**
     * Filled from the "selectedClientRegion" relationship and returned by getDefaultRegion.
     */
    @Relationship("selectedClientRegion")
    private var defaultClientRegion: V2ClientRegion? = null

    @Relationship("clientProducts")
    private var clientProducts: List<V2ClientProduct>? = null

    @JsonProperty("supportUrl")
    private var supportUrl: String? = null

    @JsonProperty("supportEmail")
    private var supportEmail: String? = null

    @JsonProperty("termsAndConditionsUrl")
    private var termsAndConditionsUrl: String? = null

    @JsonProperty("privacyPolicyUrl")
    private var privacyPolicyUrl: String? = null

    @JsonProperty("uploadBucket")
    private var uploadBucket: String? = null

    @JsonProperty("storeLink")
    private var storeLink: String? = null

    @JsonProperty("deeplinkReset")
    private var deeplinkReset: String? = null

    @JsonProperty("deeplinkRegister")
    private var deeplinkRegister: String? = null

    override fun getClientPrintServices(): List<IClientPrintService>? {
        return clientPrintServices
    }

    override fun getClientProducts(): List<IClientProduct>? {
        return clientProducts
    }

    override fun getClientRegions(): List<IClientRegion>? {
        return clientRegions
    }

    override fun getDeepLinkRegister(): String? {
        return deeplinkRegister
    }

    override fun getDeepLinkReset(): String? {
        return deeplinkReset
    }

    override fun getDefaultRegion(): IClientRegion? {
        return defaultClientRegion
    }

    override fun getId(): String? {
        return id
    }

    override fun getMinimumFontSize(): String? {
        return minFontSize
    }

    override fun getName(): String? {
        return name
    }

    /**
     * Builds a fresh list on each call by walking clientPrintServices in order and keeping each
     * entry's linked print service. It returns null only when the relationship itself is null.
     * Entries without a print service are skipped, so three entries with one missing link give a
     * list of two, and an empty relationship gives an empty list. Changes to the result do not
     * reach this client.
     */
    override fun getPrintServices(): List<IPrintService>? {
        val clientPrintServices = clientPrintServices ?: return null
        val printServices: MutableList<IPrintService> = ArrayList()
        clientPrintServices.forEach { clientPrintService ->
            clientPrintService.getPrintService()?.let {
                printServices.add(it)
            }
        }

        return printServices
    }

    override fun getPrivacyPolicyUrl(): String? {
        return privacyPolicyUrl
    }

    override fun getStoreLink(): String? {
        return storeLink
    }

    override fun getSupportEmail(): String? {
        return supportEmail
    }

    override fun getSupportUrl(): String? {
        return supportUrl
    }

    /**
     * The stored List<V2ClientTemplateTextColor> is returned as List<IColor> through Kotlin's
     * covariant List, which only compiles while that class implements IColor.
     */
    override fun getTemplateColors(): List<IColor>? {
        return templateTextColors
    }

    override fun getTemplateFonts(): List<IFont>? {
        return templateFonts
    }

    override fun getTermsAndConditionsUrl(): String? {
        return termsAndConditionsUrl
    }

    override fun getUploadBucket(): String? {
        return uploadBucket
    }

    /**
     * These setters take non-null values, except setName, and store the given reference as is.
     */
    fun setClientPrintServices(clientPrintServices: List<V2ClientPrintService>) {
        this.clientPrintServices = clientPrintServices
    }

    fun setClientProducts(clientProducts: List<V2ClientProduct>) {
        this.clientProducts = clientProducts
    }

    fun setDeepLinkRegister(deeplinkRegister: String) {
        this.deeplinkRegister = deeplinkRegister
    }

    fun setDeepLinkReset(deeplinkReset: String) {
        this.deeplinkReset = deeplinkReset
    }

    fun setMinFontSize(minFontSize: String) {
        this.minFontSize = minFontSize
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun setPrivacyPolicyUrl(privacyPolicyUrl: String) {
        this.privacyPolicyUrl = privacyPolicyUrl
    }

    fun setStoreLink(storeLink: String) {
        this.storeLink = storeLink
    }

    fun setSupportEmail(supportEmail: String) {
        this.supportEmail = supportEmail
    }

    fun setSupportUrl(supportUrl: String) {
        this.supportUrl = supportUrl
    }

    fun setTermsAndConditionsUrl(termsAndConditionsUrl: String) {
        this.termsAndConditionsUrl = termsAndConditionsUrl
    }

    fun setUploadBucket(uploadBucket: String) {
        this.uploadBucket = uploadBucket
    }
}
