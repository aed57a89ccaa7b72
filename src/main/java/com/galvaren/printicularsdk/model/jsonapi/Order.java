/*
 * Models an order as a JSON:API orders resource. Moshi maps attributes for ids, amounts, payment
 * tokens, freight details and client metadata onto fields. HasOne and HasMany links point to line
 * items, print service, store, address, shipping methods and gift certificate. A caller builds an
 * order by setting attributes and assigning ready-made links, while a parsed order exposes
 * amounts, status and resolved relationships through getters. Each relationship getter resolves
 * its link with getContext() and returns null when the link is absent; the print service, store
 * and chosen shipping method links have setters but no getters.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * The type string must match the "type" member of order resources so the jsonapi2 adapter maps
 * them to this class.
 */
@JsonApi(type = "orders")
public class Order extends Resource {

    @Json(name = "user_id")
    private Integer mUserId;
    @Json(name = "print_service_id")
    private Integer mPrintServiceId;
    @Json(name = "address_id")
    private Integer mAddressId;
    @Json(name = "expected_print_time")
    private String mExpectedPrintTime;
    @Json(name = "coupon_id")
    private Integer mCouponId;
    @Json(name = "coupon_code")
    private String mCouponCode;
    @Json(name = "vendor_id")
    private Integer mVendorId;
    @Json(name = "store_id")
    private Integer mStoreId;
    @Json(name = "supplier_order_id")
    private Integer mSupplierOrderId;
    @Json(name = "client_name")
    private String mClientName;
    @Json(name = "client_version")
    private String mClientVersion;
    /**
     * Unlike LineItem's String amounts, the order totals are Doubles, so they are null when absent
     * and carry binary floating-point rounding.
     */
    @Json(name = "subtotal")
    private Double mSubtotal;
    /**
     * This key is camelCase while its neighbours are snake_case; renaming it to match them would
     * stop the field from being filled.
     */
    @Json(name = "totalQuantity")
    private Integer mTotalQuantity;
    @Json(name = "tax_total")
    private Double mTaxTotal;
    @Json(name = "discount")
    private Double mDiscount;
    @Json(name = "total")
    private Double mTotal;
    @Json(name = "currency")
    private String mCurrency;
    @Json(name = "created_at")
    private String mCreatedAt;
    @Json(name = "updated_at")
    private String mUpdatedAt;
    @Json(name = "device_token")
    private String mDeviceToken;
    @Json(name = "freight_total")
    private Double mFreightTotal;
    @Json(name = "status")
    private String mStatus;
    @Json(name = "creator_client_id")
    private Integer mCreatorClientId;
    @Json(name = "updater_client_id")
    private Integer mUpdaterClientId;
    @Json(name = "freight_tracking_number")
    private String mFreightTrackingNumber;
    @Json(name = "freight_provider")
    private String mFreightProvider;
    @Json(name = "transaction_id")
    private String mTransactionId;
    @Json(name = "vendor_order_id")
    private Integer mVendorOrderId;
    @Json(name = "did_charge")
    private Boolean mDidCharge;
    @Json(name = "freight_tax")
    private Double mFreightTax;
    @Json(name = "subtotal_tax")
    private Double mSubtotalTax;
    @Json(name = "vendor_discount")
    private Double mVendorDiscount;
    @Json(name = "stripe_token")
    private String mStripeToken;
    /**
     * The JSON key "token" fills the field named for a confirm JWT, so getKinConfirmJwt and
     * setKinConfirmJwt read and write the "token" attribute, while kin_jwt below fills mKinJwt.
     */
    @Json(name = "token")
    private String mKinConfirmJwt;
    @Json(name = "kin_jwt")
    private String mKinJwt;
    @Json(name = "stripe_customer_id")
    private String mStripeCustomerId;
    @Json(name = "stripe_create_customer")
    private Boolean mStripeCreateCustomer;

    @Json(name = "language")
    private String mLanguage;

    @Json(name = "enable_sms")
    private Boolean mEnableSms;

    /**
     * Relationship links rather than attributes: each HasOne or HasMany holds only resource
     * identifiers, and the getters resolve them into objects through getContext().
     */
    @Json(name = "line_items")
    private HasMany<LineItem> mLineItems;

    @Json(name = "print_service")
    private HasOne<PrintService> mPrintService;

    @Json(name = "store")
    private HasOne<Store> mStore;

    @Json(name = "address")
    private HasOne<Address> mAddress;

    /**
     * Payment is a plain embedded attribute, not a relationship, so getPayment returns the stored
     * object directly.
     */
    @Json(name = "payment")
    private Payment payment;

    /**
     * Shipping options arrive as a to-many link exposed only through getShippingMethods, while the
     * single chosen method below has a setter but no getter.
     */
    @Json(name = "shipping_methods")
    private HasMany<PrintServiceShippingMethod> shippingMethods;

    @Json(name = "shipping_method")
    private HasOne<PrintServiceShippingMethod> shippingMethod;

    @Json(name = "gift_certificate")
    private HasOne<GiftCertificate> giftCertificate;

    @Json(name = "time_zone")
    private String timeZone;

    @Json(name = "nonce")
    private String nonce;

    /**
     * Relationship setters take ready-built HasOne or HasMany links rather than resources, so the
     * caller creates the link from the target resource before assigning it.
     */
    public void setPrintService(HasOne<PrintService> printService) {
        mPrintService = printService;
    }

    public void setLineItems(HasMany<LineItem> lineItems) {
        mLineItems = lineItems;
    }

    public void setStore(HasOne<Store> store) {
        mStore = store;
    }

    public void setAddress(HasOne<Address> address) {
        mAddress = address;
    }

    /**
     * Plain attribute setters for client name, version, currency and transaction id let a caller
     * fill an order before it is serialized; the amount fields above have getters only.
     */
    public void setClientName(String mClientName) {
        this.mClientName = mClientName;
    }

    public void setClientVersion(String mClientVersion) {
        this.mClientVersion = mClientVersion;
    }

    public void setCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    public void setTransactionId(String mTransactionId) {
        this.mTransactionId = mTransactionId;
    }

    /**
     * Resolves the line item links against this order's document context; returns null when the
     * payload had no line_items relationship, which callers must tell apart from an empty list.
     */
    public List<LineItem> getLineItems() {
        if(mLineItems != null) {
            return mLineItems.get(getContext());
        } else {
            return null;
        }
    }

    /**
     * Same lookup for the single address link, giving null when none was set or parsed.
     */
    public Address getAddress() {
        if(mAddress != null) {
            return mAddress.get(getContext());
        }

        return null;
    }

    public Integer getUserId() {
        return mUserId;
    }

    public Integer getPrintServiceId() {
        return mPrintServiceId;
    }

    public Integer getAddressId() {
        return mAddressId;
    }

    public String getExpectedPrintTime() {
        return mExpectedPrintTime;
    }

    public Integer getCouponId() {
        return mCouponId;
    }

    public String getCouponCode() {
        return mCouponCode;
    }

    public Integer getVendorId() {
        return mVendorId;
    }

    public Integer getStoreId() {
        return mStoreId;
    }

    public Integer getSupplierOrderId() {
        return mSupplierOrderId;
    }

    public String getClientName() {
        return mClientName;
    }

    public String getClientVersion() {
        return mClientVersion;
    }

    public Double getSubtotal() {
        return mSubtotal;
    }

    public Double getTaxTotal() {
        return mTaxTotal;
    }

    public Double getDiscount() {
        return mDiscount;
    }

    public Double getTotal() {
        return mTotal;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public Double getFreightTotal() {
        return mFreightTotal;
    }

    public String getStatus() {
        return mStatus;
    }

    public Integer getCreatorClientId() {
        return mCreatorClientId;
    }

    public Integer getUpdaterClientId() {
        return mUpdaterClientId;
    }

    public String getFreightTrackingNumber() {
        return mFreightTrackingNumber;
    }

    public String getFreightProvider() {
        return mFreightProvider;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public Integer getVendorOrderId() {
        return mVendorOrderId;
    }

    public Double getVendorDiscount() {
        return mVendorDiscount;
    }

    public Double getFreightTax() {
        return mFreightTax;
    }

    public Double getSubtotalTax() {
        return mSubtotalTax;
    }

    public String getStripeToken() {
        return mStripeToken;
    }

    public String getKinJwt() {
        return mKinJwt;
    }

    public void setKinJwt(String mKinJwt) {
        this.mKinJwt = mKinJwt;
    }

    public String getKinConfirmJwt() {
        return mKinConfirmJwt;
    }

    public void setKinConfirmJwt(String mKinConfirmJwt) {
        this.mKinConfirmJwt = mKinConfirmJwt;
    }

    public void setStripeToken(String stripeToken) {
        this.mStripeToken = stripeToken;
    }

    public String getStripeCustomerId() {
        return mStripeCustomerId;
    }

    public void setStripeCustomerId(String stripeCustomerId) {
        mStripeCustomerId = stripeCustomerId;
    }

    public Boolean isStripeCreateCustomer() {
        return mStripeCreateCustomer;
    }

    public void setStripeCreateCustomer(Boolean stripeCreateCustomer) {
        mStripeCreateCustomer = stripeCreateCustomer;
    }

    /**
     * Returns the boxed did_charge value, which is null when the attribute is missing; unboxing it
     * then throws NullPointerException.
     */
    public Boolean didCharge() {
        return mDidCharge;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public Boolean getEnableSms() {
        return mEnableSms;
    }

    public void setEnableSms(Boolean enableSms) {
        mEnableSms = enableSms;
    }

    public Integer getTotalQuantity() {
        return mTotalQuantity;
    }

    public void setTotalQuantity(Integer mTotalQuantity) {
        this.mTotalQuantity = mTotalQuantity;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    /**
     * Resolves the to-many shipping_methods link, giving null when the relationship is absent.
     */
    public List<PrintServiceShippingMethod> getShippingMethods() {
        if(shippingMethods != null) {
            return shippingMethods.get(getContext());
        } else {
            return null;
        }
    }
    
    public void setShippingMethod(HasOne<PrintServiceShippingMethod> shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    /**
     * Resolves the gift certificate link, which on an order is a relationship, whereas LineItem
     * embeds its gift certificate as an attribute.
     */
    public GiftCertificate getGiftCertificate() {
        if(giftCertificate != null) {
            return giftCertificate.get(getContext());
        }

        return null;
    }

    public void setGiftCertificate(HasOne<GiftCertificate> giftCertificate) {
        this.giftCertificate = giftCertificate;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * Stored and returned verbatim; nothing in this class generates or checks it.
     */
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
