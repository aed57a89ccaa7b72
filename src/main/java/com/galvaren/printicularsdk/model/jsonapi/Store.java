/*
 * Models a store as a JSON:API stores resource. Moshi fills location, contact, retailer and
 * lifecycle attributes, the default product ids and a fulfillment type, and a products HasMany
 * link is resolved on demand against the document context. Nearly every attribute has a getter and
 * a setter. isActive turns the numeric active flag into a Boolean, and the FulfillmentType enum
 * maps quick and slow. Pick-up ETA and distance sit alongside the mapped fields without @Json
 * keys.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.squareup.moshi.Json;

import java.util.List;

import moe.banana.jsonapi2.HasMany;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * The type string must match the "type" member of store resources so the jsonapi2 adapter maps
 * them to this class.
 */
@JsonApi(type = "stores")
public class Store extends Resource {

    /**
     * These fields lack an access modifier, so other classes in this package can read and write
     * them directly without the setters.
     */
    @Json(name = "print_service_id")
    Integer mPrintServiceId;
    @Json(name = "name")
    String mName;
    @Json(name = "latitude")
    String mLatitude;
    @Json(name = "longitude")
    String mLongitude;
    @Json(name = "address")
    String mAddress;
    @Json(name = "city")
    String mCity;
    @Json(name = "state")
    String mState;
    @Json(name = "postcode")
    String mPostcode;
    @Json(name = "territory_id")
    Integer mTerritoryID;
    @Json(name = "phone")
    String mPhone;
    @Json(name = "store_code")
    String mStoreCode;
    /**
     * An attribute named "type" inside the resource, separate from the stores resource type; it is
     * read through getStoreType.
     */
    @Json(name = "type")
    String mType;
    @Json(name = "retailer_id")
    String mRetailerId;
    @Json(name = "retailer_store_id")
    String mRetailerStoreId;
    /**
     * Stored as the raw number from the payload; isActive converts it.
     */
    @Json(name = "active")
    Integer mActive;
    @Json(name = "created_at")
    String mCreatedAt;
    @Json(name = "updated_at")
    String mUpdatedAt;
    @Json(name = "deleted_at")
    String mDeletedAt;
    @Json(name = "checksum")
    String mCheckSum;
    @Json(name = "default_rect_product_id")
    Integer mDefaultRectProductId;
    @Json(name = "default_square_product_id")
    Integer mDefaultSquareProductId;
    /**
     * To-many products link; getProducts resolves it against the document context and returns null
     * when it is absent.
     */
    @Json(name = "products")
    private HasMany<Product> mProducts;

    /**
     * Maps the strings quick and slow onto the FulfillmentType constants below.
     */
    @Json(name = "fulfillment_type")
    FulfillmentType fulfillmentType;

    String mPickUpEta;

    Double mDistance;

    public List<Product> getProducts() {
        if(mProducts != null) {
            return mProducts.get(getContext());
        } else {
            return null;
        }
    }

    public Integer getPrintServiceId() {
        return mPrintServiceId;
    }

    public String getName() {
        return mName;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getPostcode() {
        return mPostcode;
    }

    public Integer getTerritoryID() {
        return mTerritoryID;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getStoreCode() {
        return mStoreCode;
    }

    /**
     * Returns the "type" attribute, not the JSON:API resource type of this object.
     */
    public String getStoreType() {
        return mType;
    }

    public String getRetailerId() {
        return mRetailerId;
    }

    public String getRetailerStoreId() {
        return mRetailerStoreId;
    }

    /**
     * Compares by unboxing mActive: 1 gives true, 0 or any other number gives false, and a null
     * mActive throws NullPointerException because Integer == int unboxes first.
     */
    public Boolean isActive() {
        return mActive == 1;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getDeletedAt() {
        return mDeletedAt;
    }

    public String getCheckSum() {
        return mCheckSum;
    }

    public String getPickUpEta() {
        return mPickUpEta;
    }

    public void setPrintServiceId(Integer mPrintServiceId) {
        this.mPrintServiceId = mPrintServiceId;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLongitude(String mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    public void setPostcode(String mPostcode) {
        this.mPostcode = mPostcode;
    }

    public void setTerritoryID(Integer mTerritoryID) {
        this.mTerritoryID = mTerritoryID;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public void setStoreCode(String mStoreCode) {
        this.mStoreCode = mStoreCode;
    }

    public void setRetailerId(String mRetailerId) {
        this.mRetailerId = mRetailerId;
    }

    public void setRetailerStoreId(String mRetailerStoreId) {
        this.mRetailerStoreId = mRetailerStoreId;
    }

    public void setActive(Integer mActive) {
        this.mActive = mActive;
    }

    public void setCreatedAt(String mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public void setUpdatedAt(String mUpdatedAt) {
        this.mUpdatedAt = mUpdatedAt;
    }

    public void setDeletedAt(String mDeletedAt) {
        this.mDeletedAt = mDeletedAt;
    }

    public void setCheckSum(String mCheckSum) {
        this.mCheckSum = mCheckSum;
    }

    public void setDefaultRectProductId(Integer mDefaultRectProductId) {
        this.mDefaultRectProductId = mDefaultRectProductId;
    }

    public void setDefaultSquareProductId(Integer mDefaultSquareProductId) {
        this.mDefaultSquareProductId = mDefaultSquareProductId;
    }

    /**
     * Replaces the products link; the caller supplies an already built HasMany.
     */
    public void setProducts(HasMany<Product> products) {
        mProducts = products;
    }

    public void setPickUpEta(String pickUpEta) {
        mPickUpEta = pickUpEta;
    }

    public Double getDistance() {
        return mDistance;
    }

    public void setDistance(Double mDistance) {
        this.mDistance = mDistance;
    }

    public Integer getDefaultRectProductId() {
        return mDefaultRectProductId;
    }

    public Integer getDefaultSquareProductId() {
        return mDefaultSquareProductId;
    }

    public FulfillmentType getFulfillmentType() {
        return fulfillmentType;
    }

    public void setFulfillmentType(FulfillmentType fulfillmentType) {
        this.fulfillmentType = fulfillmentType;
    }

    public enum FulfillmentType {
        @Json(name = "quick")
        QUICK,

        @Json(name = "slow")
        SLOW
    }
}
