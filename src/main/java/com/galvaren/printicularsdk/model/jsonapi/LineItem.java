/*
 * Models one ordered item as a JSON:API line_items resource. Moshi maps each snake_case attribute
 * onto a field, while product and originalImage are HasOne links that the getters resolve on
 * demand against the document the resource was parsed from. Setters exist for values a client
 * fills before sending, such as product, quantity, image, svg, the vertical flag, template ids and
 * gift certificate. The other attributes have getters only and are filled by deserialization.
 */
package com.galvaren.printicularsdk.model.jsonapi;

import com.galvaren.printicularsdk.model.jsonapi.modelInterface.LineItemInterface;
import com.squareup.moshi.Json;

import moe.banana.jsonapi2.HasOne;
import moe.banana.jsonapi2.JsonApi;
import moe.banana.jsonapi2.Resource;

/**
 * The type string must match the "type" member of line item resources so the jsonapi2 adapter
 * picks this class when parsing; Resource supplies the document context the relationship getters
 * use.
 */
@JsonApi(type = "line_items")
public class LineItem extends Resource implements LineItemInterface {
    @Json(name = "order_id")
    private Integer mOrderId;
    @Json(name = "product_id")
    private Integer mProductId;
    @Json(name = "quantity")
    private Integer mQuantity;
    /**
     * Money fields here (total, unit price, tax, subtotal, discount) are kept as Strings exactly
     * as sent, so callers must parse them before any arithmetic.
     */
    @Json(name = "total")
    private String mTotal;
    @Json(name = "created_at")
    private String mCreatedAt;
    @Json(name = "updated_at")
    private String mUpdatedAt;
    @Json(name = "image_id")
    private Integer mImageId;
    @Json(name = "price_id")
    private Integer mPriceId;
    @Json(name = "unit_price")
    private String mUnitPrice;
    @Json(name = "tax_total")
    private String mTaxTotal;
    @Json(name = "subtotal")
    private String mSubtotal;
    @Json(name = "discount")
    private String mDiscount;
    @Json(name = "subtotal_tax")
    private String mSubtotalTax;
    /**
     * Boxed, so it stays null when the payload omits vertical; isVertical returns it unchanged,
     * and unboxing that null into a boolean throws NullPointerException.
     */
    @Json(name = "vertical")
    private Boolean mVertical;
    @Json(name = "svg")
    private String mSvg;
    /**
     * Unlike the HasOne links below, the gift certificate is an embedded attribute object, read
     * and written directly without going through the document context.
     */
    @Json(name = "gift_certificate")
    private GiftCertificate giftCertificate;
    @Json(name = "product_template_id")
    private Integer productTemplateId;
    @Json(name = "product_template_variant_id")
    private String productTemplateVariantId;

    @Json(name = "product")
    private HasOne<Product> mProduct;

    /**
     * This key is camelCase, unlike the snake_case attribute keys, so the payload's relationship
     * must be named exactly originalImage.
     */
    @Json(name = "originalImage")
    private HasOne<Image> mOriginalImage;

    /**
     * Looks up the linked product in the document this resource was parsed from; returns null when
     * no product link was present.
     */
    @Override
    public Product getProduct() {
        if(mProduct != null) {
            return mProduct.get(getContext());
        } else {
            return null;
        }
    }

    public Image getImage() {
        if(mOriginalImage != null) {
            return mOriginalImage.get(getContext());
        } else {
            return null;
        }
    }

    public void setProductId(Integer mProductId) {
        this.mProductId = mProductId;
    }

    public void setQuantity(Integer mQuantity) {
        this.mQuantity = mQuantity;
    }

    public void setImageId(Integer imageId) {
        this.mImageId = imageId;
    }

    public Integer getOrderId() {
        return mOrderId;
    }

    public Integer getProductId() {
        return mProductId;
    }

    @Override
    public Integer getQuantity() {
        return mQuantity;
    }

    public String getTotal() {
        return mTotal;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public Integer getImageId() {
        return mImageId;
    }

    public Integer getPriceId() {
        return mPriceId;
    }

    public String getUnitPrice() {
        return mUnitPrice;
    }

    public String getTaxTotal() {
        return mTaxTotal;
    }

    public String getSubtotal() {
        return mSubtotal;
    }

    public String getDiscount() {
        return mDiscount;
    }

    public String getSubtotalTax() {
        return mSubtotalTax;
    }

    public String getSvg() {
        return mSvg;
    }

    public void setSvg(String mSvg) {
        this.mSvg = mSvg;
    }

    public Boolean isVertical() {
        return mVertical;
    }

    public void setVertical(Boolean vertical) {
        mVertical = vertical;
    }

    public Integer getProductTemplateId() {
        return productTemplateId;
    }

    public void setProductTemplateId(Integer productTemplateId) {
        this.productTemplateId = productTemplateId;
    }

    public String getProductTemplateVariantId() {
        return productTemplateVariantId;
    }

    public void setProductTemplateVariantId(String productTemplateVariantId) {
        this.productTemplateVariantId = productTemplateVariantId;
    }

    public GiftCertificate getGiftCertificate() {
        return giftCertificate;
    }

    public void setGiftCertificate(GiftCertificate giftCertificate) {
        this.giftCertificate = giftCertificate;
    }

}
