/*
 * Models an order as a JSON:API resource of type Order, with address, line items, tracking codes,
 * print service, shipping method and options, store and thumbnail as relationships and everything
 * else as attributes. Money values such as subtotal, discount, freight and total are kept as the
 * strings they arrive as, with no parsing here. Most getters return their field unchanged to
 * satisfy IOrder, but a few adapt it: id defaults to an empty string, and the list fields become
 * arrays. Payment is split in two: setPayment writes the payment field, while getPayment reads
 * paymentIntent, so a value set through one is not returned by the other.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IGiftCertificate
import com.galvaren.printicularsdk.model.jsonapi.base.ILineItem
import com.galvaren.printicularsdk.model.jsonapi.base.IOrder
import com.galvaren.printicularsdk.model.jsonapi.base.IOrderTrackingCode
import com.galvaren.printicularsdk.model.jsonapi.base.IPayment
import com.galvaren.printicularsdk.model.jsonapi.base.IShippingOption
import java.io.Serializable

@Type("Order")
class V2Order: IOrder, Serializable {
    /**
     * No id is generated here, unlike V2LineItem; while it is null, getId reports an empty string.
     */
    @Id
    private var id: String? = null
    /**
     * The address relationship and the flat address attributes below are separate fields; setting
     * one does not update the others.
     */
    @Relationship("address")
    private var address: V2Address? = null

    @JsonProperty("addressLine1")
    private var addressLine1: String? = null

    @JsonProperty("addressLine2")
    private var addressLine2: String? = null

    @JsonProperty("amountDueInStore")
    private var amountDueInStore: String? = null

    @JsonProperty("appUrl")
    private var appUrl: String? = null

    @JsonProperty("city")
    private var city: String? = null

    @JsonProperty("clientName")
    private var clientName: String? = null

    @JsonProperty("clientVersion")
    private var clientVersion: String? = null

    @JsonProperty("country")
    private var country: String? = null

    @JsonProperty("couponCode")
    private var couponCode: String? = null

    @JsonProperty("createdAt")
    private var createdAt: String? = null

    @JsonProperty("currency")
    private var currency: String? = null

    @JsonProperty("deviceToken")
    private var deviceToken: String? = null

    @JsonProperty("discount")
    private var discount: String? = null

    /**
     * Held as a list and handed out as an array by getDisplayOrderIds.
     */
    @JsonProperty("displayOrderIds")
    private var displayOrderIds: List<String>? = null

    @JsonProperty("displayStatus")
    private var displayStatus: String? = null

    @JsonProperty("emailAddress")
    private var emailAddress: String? = null

    @JsonProperty("firstName")
    private var firstName: String? = null

    @JsonProperty("freight")
    private var freight: String? = null

    @JsonProperty("freightDiscount")
    private var freightDiscount: String? = null

    @JsonProperty("fulfillmentType")
    private var fulfillmentType: String? = null

    @JsonProperty("lastName")
    private var lastName: String? = null

    /**
     * Line items are linked as related resources rather than embedded as attributes.
     */
    @Relationship("lineItems")
    private var lineItems: List<V2LineItem>? = null

    @JsonProperty("nonce")
    private var nonce: String? = null

    @Relationship("orderTrackingCodes")
    private var orderTrackingCodes: List<V2OrderTrackingCode>? = null

    /**
     * Only setPayment writes this field, and no getter in this class reads it back.
     */
    @JsonProperty("payment")
    private var payment: V2Payment? = null

    /**
     * No setter writes this field; getPayment returns it, so its value comes from the JSON that
     * was read.
     */
    @JsonProperty("paymentIntent")
    private var paymentIntent: V2Payment? = null

    @JsonProperty("phoneNumber")
    private var phoneNumber: String? = null

    @JsonProperty("postCode")
    private var postCode: String? = null

    @Relationship("printService")
    private var printService: V2PrintService? = null

    /**
     * Stored under the JSON key isReorderable and returned by both getReOrderable and
     * isReOrderable.
     */
    @JsonProperty("isReorderable")
    private var reOrderable: Boolean? = null

    @JsonProperty("referralCode")
    private var referralCode: String? = null

    @JsonProperty("referralPartner")
    private var referralPartner: String? = null

    @JsonProperty("serviceFee")
    private var serviceFee: String? = null

    /**
     * Sent under the key shippingMethod; only setShippingOption touches it here.
     */
    @Relationship("shippingMethod")
    private var shippingOption: V2ShippingOption? = null

    /**
     * The list of offered shipping methods, under the key shippingMethodOptions.
     */
    @Relationship("shippingMethodOptions")
    private var shippingOptions: List<V2ShippingOption>? = null

    @JsonProperty("state")
    private var state: String? = null

    @JsonProperty("status")
    private var status: String? = null

    @Relationship("store")
    private var store: V2Store? = null

    @JsonProperty("subtotal")
    private var subtotal: String? = null

    @JsonProperty("subtotalDiscount")
    private var subtotalDiscount: String? = null

    @JsonProperty("taxInclusive")
    private var taxInclusive: Boolean? = null

    @JsonProperty("taxTotal")
    private var taxTotal: String? = null

    /**
     * Mapped from the thumbnailImage relationship.
     */
    @Relationship("thumbnailImage")
    private var thumbnail: V2Image? = null

    @JsonProperty("timeZone")
    private var timeZone: String? = null

    @JsonProperty("total")
    private var total: String? = null

    @JsonProperty("totalQuantity")
    private var totalQuantity: Int? = null

    @JsonProperty("trackingUrls")
    private var trackingUrls: List<String>? = null

    @JsonProperty("userAgent")
    private var userAgent: String? = null

    override fun getAddress() = address

    override fun getAddressLine1() = addressLine1

    override fun getAddressLine2() = addressLine2

    override fun getAmountDueInStore() = amountDueInStore

    override fun getAppUrl() = appUrl

    override fun getCity() = city

    override fun getClientName() = clientName

    override fun getClientVersion() = clientVersion

    override fun getCountry() = country

    override fun getCouponCode() = couponCode

    override fun getCreatedAt() = createdAt

    override fun getCurrency() = currency

    override fun getDeviceToken() = deviceToken

    override fun getDiscount() = discount

    /**
     * Copies the list into a new array each call: ["A1", "A2"] gives a two-element array, and a
     * null list stays null.
     */
    override fun getDisplayOrderIds() = displayOrderIds?.toTypedArray()

    override fun getEmailAddress() = emailAddress

    override fun getFirstName() = firstName

    override fun getFreight() = freight

    override fun getFreightDiscount() = freightDiscount

    override fun getFulfillmentType() = fulfillmentType

    /**
     * Falls back to an empty string, so this getter cannot tell an unset id from an empty one.
     */
    override fun getId() = id ?: ""

    override fun getLastName() = lastName

    /**
     * Same list as getSingleLineItems, widened to the interface element type.
     */
    override fun getLineItems(): List<ILineItem>? = lineItems

    override fun getNonce() = nonce

    /**
     * Exposes the tracking codes typed as the interface; null when none were set.
     */
    fun getOrderTrackingCodes(): List<IOrderTrackingCode>? = orderTrackingCodes

    // Ignored when writing JSON, so a posted order sends its "payment" field, not this answer-only value.
    @JsonIgnore
    override fun getPayment(): IPayment? = paymentIntent

    override fun getPhoneNumber() = phoneNumber

    override fun getPostCode() = postCode

    /**
     * Returns the same postCode field as getPostCode.
     */
    override fun getPostalCode() = postCode

    override fun getPrintService(): V2PrintService? = printService

    fun getReOrderable() = reOrderable

    override fun isReOrderable() = reOrderable

    override fun getReferralCode() = referralCode

    override fun getReferralPartner() = referralPartner

    override fun getServiceFee() = serviceFee

    override fun getShippingOptions(): List<IShippingOption>? = shippingOptions

    /**
     * Returns the line items with their concrete V2LineItem type.
     */
    override fun getSingleLineItems() = lineItems

    override fun getState() = state

    override fun getStatus() = status

    override fun getStore() = store

    override fun getSubtotal() = subtotal

    override fun getSubtotalDiscount() = subtotalDiscount

    override fun getTaxTotal() = taxTotal

    override fun getThumbnail() = thumbnail

    override fun getTimeZone() = timeZone

    override fun getTotal() = total

    override fun getTotalQuantity() = totalQuantity

    /**
     * Unlike getDisplayOrderIds, a null list becomes an empty array rather than null.
     */
    override fun getTrackingUrls() = trackingUrls?.toTypedArray() ?: arrayOf()

    override fun getUserAgent() = userAgent

    fun setAddress(address: V2Address) {
        this.address = address
    }

    fun setAddressLine1(addressLine1: String?) {
        this.addressLine1 = addressLine1
    }

    fun setAddressLine2(addressLine2: String?) {
        this.addressLine2 = addressLine2
    }

    fun setAppUrl(appUrl: String) {
        this.appUrl = appUrl
    }


    fun setCity(city: String?) {
        this.city = city
    }

    fun setClientName(clientName: String?) {
        this.clientName = clientName
    }

    fun setClientVersion(clientVersion: String?) {
        this.clientVersion = clientVersion
    }

    fun setCountry(country: String?) {
        this.country = country
    }

    /**
     * Accepts null so the coupon can be cleared.
     */
    fun setCouponCode(couponCode: String?) {
        this.couponCode = couponCode
    }

    fun setCreatedAt(createdAt: String) {
        this.createdAt = createdAt
    }

    fun setCurrency(currency: String?) {
        this.currency = currency
    }

    fun setDeviceToken(deviceToken: String?) {
        this.deviceToken = deviceToken
    }

    fun setEmailAddress(emailAddress: String?) {
        this.emailAddress = emailAddress
    }

    fun setFirstName(firstName: String?) {
        this.firstName = firstName
    }

    fun setFreight(freight: String) {
        this.freight = freight
    }

    fun setFreightDiscount(freightDiscount: String) {
        this.freightDiscount = freightDiscount
    }

    fun setFulfillmentType(fulfillmentType: String) {
        this.fulfillmentType = fulfillmentType
    }

    fun setLastName(lastName: String?) {
        this.lastName = lastName
    }

    /**
     * Accepts null, which clears the line items so both line item getters return null.
     */
    fun setLineItems(lineItems: List<V2LineItem>?) {
        this.lineItems = lineItems
    }

    fun setNonce(nonce: String?) {
        this.nonce = nonce
    }

    fun setOrderTrackingCodes(orderTrackingCodes: List<V2OrderTrackingCode>?) {
        this.orderTrackingCodes = orderTrackingCodes
    }

    /**
     * Writes payment, not paymentIntent, so getPayment keeps returning whatever paymentIntent
     * holds.
     */
    fun setPayment(payment: V2Payment?) {
        this.payment = payment
    }

    fun setPhoneNumber(phoneNumber: String?) {
        this.phoneNumber = phoneNumber
    }

    fun setPostCode(postCode: String?) {
        this.postCode = postCode
    }

    fun setPrintService(printService: V2PrintService?) {
        this.printService = printService
    }

    fun setReOrderable(reOrderable: Boolean) {
        this.reOrderable = reOrderable
    }

    fun setReferralCode(referralCode: String?) {
        this.referralCode = referralCode
    }

    fun setReferralPartner(referralPartner: String?) {
        this.referralPartner = referralPartner
    }

    /**
     * Accepts null to clear the selected shipping method.
     */
    fun setShippingOption(shippingOption: V2ShippingOption?) {
        this.shippingOption = shippingOption
    }

    fun setShippingOptions(shippingOptions: List<V2ShippingOption>) {
        this.shippingOptions = shippingOptions
    }

    fun setState(state: String?) {
        this.state = state
    }

    fun setStore(store: V2Store?) {
        this.store = store
    }

    fun setSubtotalDiscount(subtotalDiscount: String) {
        this.subtotalDiscount = subtotalDiscount
    }

    fun setThumbnail(thumbnail: V2Image) {
        this.thumbnail = thumbnail
    }

    fun setTimeZone(timeZone: String?) {
        this.timeZone = timeZone
    }

    fun setTotal(total: String) {
        this.total = total
    }

    fun setTotalQuantity(totalQuantity: Int) {
        this.totalQuantity = totalQuantity
    }

    fun setTrackingUrls(trackingUrls: List<String>) {
        this.trackingUrls = trackingUrls
    }

    fun setUserAgent(userAgent: String?) {
        this.userAgent = userAgent
    }

    /**
     * Returns null on every call, since no field holds a gift certificate.
     */
    override fun getGiftCertificate(): IGiftCertificate? {
        return null
    }}
