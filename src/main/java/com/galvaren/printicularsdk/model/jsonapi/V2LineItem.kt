/*
 * Models one line item as a JSON:API resource of type LineItem: the linked images, product and
 * template variant are relationships, and the rest are plain attributes mapped by key. Prices
 * arrive as strings and are parsed to Double only when a price getter is called, and unit price
 * and quantity fall back to zero when unset. The product and variant setters store new objects
 * that hold just an id, so the relationship points at the resource without carrying its nested
 * data.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Relationship
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.Orientation
import com.galvaren.printicularsdk.model.jsonapi.base.ILineItem
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import java.io.Serializable
import java.util.UUID

@Type("LineItem")
class V2LineItem : Serializable, ILineItem {
    @Id
    private var id: String? = UUID.randomUUID().toString()

    @Relationship("originalImage")
    private var originalImage: V2Image? = null

    @Relationship("processedImage")
    private var processedImage: V2Image? = null

    @Relationship("product")
    private var product: V2Product? = null

    @Relationship("productTemplateVariant")
    private var variant: V2ProductTemplateVariant? = null

    @JsonProperty("images")
    private var images: V2LineItemImageHolder?  =null

    @JsonProperty("isReorderable")
    private var reOrderable: Boolean? = null

    @JsonProperty("metaData")
    private var metaData: V2LineItemMetaData? = null

    @JsonProperty("orientation")
    private var orientation: Orientation? = null

    @JsonProperty("quantity")
    private var quantity: Int? = null

    @JsonProperty("subtotal")
    private var subtotal: String? = null

    @JsonProperty("svg")
    private var svg: String? = null

    @JsonProperty("total")
    private var total: String? = null

    @JsonProperty("unitPrice")
    private var unitPrice: String? = null

    override fun getOriginalImage(): V2Image? {
        return originalImage
    }

    override fun getProcessedImage(): V2Image? {
        return processedImage
    }

    fun getImages(): V2LineItemImageHolder? {
        return images
    }

    override fun isReOrderable(): Boolean? {
        return reOrderable
    }

    /**
     * Returns the same product as getV2Product, typed as the interface for ILineItem callers.
     */
    override fun getProduct(): IProduct? {
        return product
    }

    fun getV2Product(): V2Product? {
        return product
    }

    fun setProduct(product: V2Product) {
        //Only the product id is kept on the line item, without the nested objects
        val productToSet = V2Product()
        // Only the id is read from the passed product, so later changes to that product are not
        // seen here.
        productToSet.setId(product.getId())
        this.product = productToSet
    }

    fun getId () = id

    fun setId(id: String?) {
        this.id = id
    }

    fun setImages(images: V2LineItemImageHolder) {
        this.images = images
    }

    override fun setQuantity(quantity: Int) {
        this.quantity = quantity
    }

    /**
     * Nullable overload beside the interface one; passing null clears the quantity, after which
     * getQuantity reports 0.
     */
    fun setQuantity(quantity: Int?) {
        this.quantity = quantity
    }

    fun setReOrderable(reOrderable: Boolean) {
        this.reOrderable = reOrderable
    }

    fun getMetaData() = metaData
    fun setMetaData(metaData: V2LineItemMetaData) {
        this.metaData = metaData
    }

    fun getOrientation() = orientation

    fun setSvg(svg: String) {
        this.svg = svg
    }

    fun getSvg() = svg

    override fun getSubtotal() = subtotal
    /**
     * Parses the stored string on each call: "12.50" gives 12.5, no subtotal gives null, and text
     * that is not a number throws NumberFormatException.
     */
    override fun getSubTotalPrice(): Double? {
        return subtotal?.toDouble()
    }

    override fun getTotal() = total
    override fun getTotalPrice(): Double? {
        return total?.toDouble()
    }

    fun setUnitPrice(unitPrice: String) {
        this.unitPrice = unitPrice
    }

    /**
     * Unlike the subtotal and total getters, an unset unit price yields 0.0 rather than null.
     */
    override fun getUnitPrice(): Double {
        return unitPrice?.toDouble() ?: 0.0
    }

    override fun getQuantity(): Int {
        return quantity ?: 0
    }

    /**
     * Takes only an id and wraps it in a new variant object, which replaces any variant set
     * before.
     */
    fun setVariant(variantId: String) {
        val variant = V2ProductTemplateVariant()
        variant.setId(variantId)
        this.variant = variant
    }

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }

    fun setTotal(total: String) {
        this.total = total
    }
}
