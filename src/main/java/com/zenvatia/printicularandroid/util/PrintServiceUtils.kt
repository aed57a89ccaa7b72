/*
 * Works out which products and prices a print order can offer. A print service is picked by id,
 * and a product's price is the first price that either matches the country's currency or, when
 * retailer pricing is enforced and a store is known, matches the store's retailer id. getProducts
 * takes candidates from the store's products, the store's product codes or the whole service. It
 * drops products that are unprintable, unavailable or unpriced, then (for service id "21")
 * products whose price-variant tags disagree with the app's tag, and sorts the rest by position.
 * The order's printService, store and settings must be filled in first, and getPrice also reads
 * the application-wide order.
 */
package com.zenvatia.printicularandroid.util

import android.content.Context
import android.text.TextUtils
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.model.jsonapi.base.IPrice
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.extensions.getCountryCode
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.settings.CountrySettings
import com.zenvatia.printicularandroid.settings.IPrintServiceSettings
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

object PrintServiceUtils {

    /**
     * Only these five tag names count as price variants, and they are matched exactly and
     * case-sensitively by isTagNameValidPriceVariant.
     */
    private const val PRICE_VARIANT_F = "price-variant-f"
    private const val PRICE_VARIANT_G = "price-variant-g"
    private const val PRICE_VARIANT_H = "price-variant-h"
    private const val PRICE_VARIANT_I = "price-variant-i"
    private const val PRICE_VARIANT_J = "price-variant-j"

    /**
     * Sorts by descending position, so positions 3 and 1 give 3 first. If either position is null
     * the pair compares equal, and because sortWith is stable those products keep their current
     * relative order.
     */
    private val sProductComparator = Comparator<IProduct> { product1, product2 ->
        if (product1.position != null && product2.position != null) {
            product2.position!!.compareTo(product1.position!!)
        } else {
            0
        }
    }

    fun setTargetPrintService(
        printicularOrder: PrinticularOrder,
        printServices: List<IPrintService>,
        targetId: Int
    ) {
        printicularOrder.printService = getPrintServiceById(printServices, targetId)
    }

    fun getPrintServiceById(printServices: List<IPrintService>, targetId: Int): IPrintService? {
        // Returns the first service whose id converts to targetId, or null when none matches or
        // its id is null.
        return printServices.find { it.id?.toInt() == targetId }
    }

    fun getPrintServicePrice(
        context: Context?,
        printServiceProduct: IProduct
    ): Double? {
        val countrySettings = context?.getCurrentCountry()
        // Gives null when the context is null, because no country settings can be read.
        return countrySettings?.let { getPrintServicePrice(it, printServiceProduct) }
    }

    fun getPrintServicePrice(
        countrySettings: CountrySettings,
        printServiceProduct: IProduct
    ): Double? {
        // Takes the total of the first price in the country's currency and returns null when the
        // product has no prices or none matches.
        val prices = printServiceProduct.prices ?: return null
        val price = prices.find { iPrice ->
            GeneralUtils.isTheSameCurrency(countrySettings.currencySettings.currency, iPrice.currency)
        }
        return price?.total
    }

    fun getPrice(
        context: Context?,
        printService: IPrintService,
        storeProduct: IProduct,
        store: IStore?
    ): Double? {
        val countrySettings = context?.getCurrentCountry()
        return countrySettings?.let { getPrice(it, printService, storeProduct, store) }
    }

    fun getPrice(
        countrySettings: CountrySettings,
        printService: IPrintService,
        storeProduct: IProduct,
        store: IStore?
    ): Double? {
        // When a store is set and retailer pricing is enforced, prices are matched by retailer id
        // (ignoring case) whatever their currency. Otherwise they are matched by the country's
        // currency. The retailer check reads the global order from PrinticularApplication, not a
        // parameter.
        val priceFunctor = if (store != null && isDisplayRetailerPricing(
                PrinticularApplication.getPrinticularOrder()
            )
        ) {
            { iPrice: IPrice -> iPrice.retailerId.equals(store.retailerId, true) }
        } else {
            { iPrice: IPrice ->
                GeneralUtils.isTheSameCurrency(
                    countrySettings.currencySettings.currency,
                    iPrice.currency
                )
            }
        }

        val products = printService.products ?: return null

        // The store product is looked up in the service's own list by id, because only the
        // service's copy carries the prices used here.
        val product = products.find { product -> product.id == storeProduct.id } ?: return null

        val prices = product.prices ?: return null

        return prices.find { iPrice -> priceFunctor(iPrice) }?.total
    }

    /**
     * Gives true when any price suits the country and store, false when none does, and null when
     * the service, the product or its prices are missing.
     */
    fun filterValidPrice(
        countrySettings: CountrySettings,
        printService: IPrintService,
        storeProduct: IProduct,
        store: IStore?
    ): Boolean? {
        val filterPricingCurrency = countrySettings.currencySettings.currency

        val products = printService.products ?: return null

        val product = products.find { product -> product.id == storeProduct.id } ?: return null

        val prices = product.prices ?: return null

        return prices.any { iPrice ->
            if (iPrice.retailerId.isNotNullOrEmpty()) {
                iPrice.retailerId.equals(store?.retailerId, true)
                        && (filterPricingCurrency!!.isEmpty()
                        || GeneralUtils.isTheSameCurrency(filterPricingCurrency, iPrice.currency))
            } else {
                GeneralUtils.isTheSameCurrency(filterPricingCurrency, iPrice.currency)
            }
        }
    }

    fun setRetailerCurrency(printicularOrder: PrinticularOrder) {
        val printService = printicularOrder.printService
        val store = printicularOrder.store

        if (printService == null) {
            return
        }

        // Without store products, fall back to the products matching the store's product codes.
        val retailerProducts = store.products
            ?: getAvailableStoreProducts(printicularOrder.printService, listOf(*store.productCodes)).toMutableList()

        // The first retailer product, in list order, that has a price for this store's retailer
        // decides the currency. If none does, retailerCurrency is left unchanged.
        for (storeProduct in retailerProducts) {
            val printServiceProduct =
                printService.products?.find { product -> product.id == storeProduct.id }
            val price =
                printServiceProduct?.prices?.find { price -> price.retailerId.equals(store.retailerId, true) }
            val currency = price?.currency
            if (currency != null) {
                printicularOrder.retailerCurrency = currency
                return
            }
        }
    }

    fun getCurrentCurrency(
        context: Context,
        printicularOrder: PrinticularOrder
    ): String? {
        val currentCurrency = context.getCurrentCountry().currencySettings.currency

        // The country's currency wins unless it is empty or retailer pricing applies. Then
        // retailerCurrency is used, which stays null until setRetailerCurrency has found one.
        if (!TextUtils.isEmpty(currentCurrency) && !isDisplayRetailerPricing(printicularOrder)) {
            return currentCurrency
        }

        return printicularOrder.retailerCurrency
    }

    fun getCountrySettingsRespectReorder(context: Context, printicularOrder: PrinticularOrder): CountrySettings {
        // A reorder uses the settings entry whose country code equals reOrderCountry, and falls
        // back to the device's current country when no entry matches.
        return if (printicularOrder.isReOrder && printicularOrder.reOrderCountry != null) {
            CountrySettings.entries.find { countrySettings ->
                printicularOrder.reOrderCountry == countrySettings.countryInfo.countryCode
            } ?: context.getCurrentCountry()
        } else {
            context.getCurrentCountry()
        }
    }

    fun getCountryCodeRespectReorder(context: Context, printicularOrder: PrinticularOrder): String {
        val countrySettingsRespectReorder = getCountrySettingsRespectReorder(context, printicularOrder)
        // For countries that include sub-countries this returns the context's own country code
        // (empty when absent), not the reorder's code.
        return if (countrySettingsRespectReorder.countryInfo.isIncludeSubCountries) {
            context.getCountryCode().orEmpty()
        } else {
            countrySettingsRespectReorder.countryInfo.countryCode
        }
    }

    fun getProducts(context: Context, printicularOrder: PrinticularOrder): List<IProduct> {
        val store = printicularOrder.store
        val printService = printicularOrder.printService
        // With a store, candidates come from its product list when that is non-empty, otherwise
        // from its product codes. Without a store, all of the service's products are used.
        val products: MutableList<IProduct> = if (store != null) {
            if (store.products.isNotNullOrEmpty()) {
                getAvailableStoreProducts(printicularOrder.printService, store).toMutableList()
            } else {
                val productCodes = listOf(*store.productCodes)
                getAvailableStoreProducts(printicularOrder.printService, productCodes).toMutableList()
            }
        } else {
            if (printService.products.isNotNullOrEmpty()) {
                printService.products?.toMutableList() ?: mutableListOf()
            } else {
                mutableListOf()
            }
        }

        // Unprintable and unpriced products are removed in place before the variant filter runs.
        removeInvalidProduct(context, printicularOrder, products)

        // Filter out invalid products if needed.
        val invalidProducts = mutableListOf<IProduct>()

        // Filter by specific price variant tags if available.
        if (printicularOrder.printService?.id == "21"
            && products.isNotEmpty()
        ) {
            // The app's current price-variant tag, which may be null, decides which tagged
            // products stay.
            val productVariantTag = FirebaseSettings.getProductVariantTag(context)

            products.forEach { product ->
                val productTags = product.productTags
                if (productTags != null) {
                    // containsPriceVariant records that any variant tag is present.
                    // hasDifferentVariant records that one of them differs from the app's tag,
                    // which is always true when the app has no tag.
                    var containsPriceVariant = false
                    var hasDifferentVariant = false
                    productTags.forEach { productTag ->
                        // If a valid price variant tag is present, then set `containsPriceVariant` to true.
                        val tagName = productTag.name
                        if (tagName != null && isTagNameValidPriceVariant(tagName)) {
                            containsPriceVariant = true
                        }

                        if (tagName != null && isTagNameValidPriceVariant(tagName)) {
                            // if a different price variant tag is present, then filter this product out.
                            if (productVariantTag == null || productVariantTag != tagName) {
                                hasDifferentVariant = true
                            }
                        }
                    }

                    // A product is dropped when it carries a variant tag that differs from the
                    // app's tag. It is also dropped when the app has a tag but the
                    // product carries no variant tag. With no app tag and no variant tags, the
                    // product stays.
                    if (hasDifferentVariant || productVariantTag != null && !containsPriceVariant) {
                        invalidProducts.add(product)
                    }
                } else {
                    // A product with no tag list at all is dropped only when the app's tag is
                    // non-empty.
                    if (!productVariantTag.isNullOrEmpty()) {
                        // If price variant tag is set for the app,
                        // then we do want to filter out products that do not contain a price variant tag.
                        invalidProducts.add(product)
                    }
                }
            }
        }

        // Removal waits until the loop ends, because removing from the list while forEach iterates
        // it would throw ConcurrentModificationException.
        products.removeAll(invalidProducts)
        products.sortWith(sProductComparator)
        return products
    }

    private fun removeInvalidProduct(
        context: Context, printicularOrder: PrinticularOrder, products: MutableList<IProduct>
    ) {
        // Kiosk services skip this whole check, so every candidate survives.
        if (products.isNotEmpty()
            && printicularOrder.printService.fulfillmentType != FulfillmentType.KIOSK
        ) {
            // Iterating from the last index down means removeAt never shifts an element that is
            // still to be visited. Removing index 3 of 5 leaves indices 0 to 2 in place.
            for (index in products.indices.reversed()) {
                val product = products[index]
                if (shouldRemoveProduct(context, product, printicularOrder)) {
                    products.removeAt(index)
                } else {
                    val printService: IPrintService = printicularOrder.printService
                    // A product with no matching price under the current pricing rule cannot be
                    // shown, so it is removed too.
                    val price = getPrice(context, printService, product, printicularOrder.store)
                    if (price == null) {
                        products.removeAt(index)
                    }
                }
            }
        }
    }

    private fun shouldRemoveProduct(
        context: Context, product: IProduct, printicularOrder: PrinticularOrder
    ): Boolean {
        // Missing pixel sizes count as 0, so such products are removed just like ones without a
        // display size.
        val pixelWidth = product.getPixelWidth(false) ?: 0
        val pixelHeight = product.getPixelHeight(false) ?: 0
        return product.displayWidth == null //remove unprintable product
                || product.displayHeight == null
                || product.displayWidth == 0.0
                || product.displayHeight == 0.0
                || pixelWidth == 0
                || pixelHeight == 0
                || !FirebaseSettings.isProductAvailable(context, product)
                || !isNormalOrValidSpecialProduct(context, product, printicularOrder)
    }

    private fun isTagNameValidPriceVariant(tagName: String): Boolean {
        return tagName == PRICE_VARIANT_F
                || tagName == PRICE_VARIANT_G
                || tagName == PRICE_VARIANT_H
                || tagName == PRICE_VARIANT_I
                || tagName == PRICE_VARIANT_J
    }

    fun getAvailableStoreProducts(
        printService: IPrintService,
        productCodes: List<String>
    ): List<IProduct> {
        val printServiceProducts = printService.products

        val products = mutableListOf<IProduct>()

        if (printServiceProducts != null) {
            for (printServiceProduct in printServiceProducts) {
                // Keeps the service's order and returns an empty list when the service has no
                // products or no code matches.
                if (productCodes.contains(printServiceProduct.productCode)) {
                    products.add(printServiceProduct)
                }
            }
        }

        return products
    }

    fun getAvailableStoreProducts(
        printService: IPrintService,
        store: IStore
    ): List<IProduct> {
        val printServiceProducts = printService.products
        val storeProducts = store.products

        val products = mutableListOf<IProduct>()

        // With store products, the result follows the store's order and keeps the first service
        // product with the same id. Store products the service lacks are skipped. Without store
        // products, the store's codes are matched instead, and an empty list is returned when the
        // service has no products.
        if (printServiceProducts != null && storeProducts != null) {
            for (storeProduct in storeProducts) {
                for (printServiceProduct in printServiceProducts) {
                    if (storeProduct.id == printServiceProduct.id) {
                        products.add(printServiceProduct)
                        break
                    }
                }
            }
        } else if (printServiceProducts != null) {
            val productCodes = listOf(*store.productCodes)

            for (printServiceProduct in printServiceProducts) {
                if (productCodes.contains(printServiceProduct.productCode)) {
                    products.add(printServiceProduct)
                }
            }
        }

        return products
    }

    private fun isNormalOrValidSpecialProduct(
        context: Context,
        product: IProduct,
        printicularOrder: PrinticularOrder
    ): Boolean {
        // A product is kept when special-product store search is off, when it is not in a special
        // category, or when its category id is one the order has made available.
        return !FirebaseSettings.isSpecialProductStoreSearchEnabled(context) || !ProductUtils.isSpecialCategoryProduct(product) || printicularOrder.availableSpecialCategoryIds.contains(
            product.categoryId
        )
    }

    private fun isDisplayRetailerPricing(printicularOrder: PrinticularOrder): Boolean {
        return isDisplayRetailerPricing(
            printicularOrder.printService,
            printicularOrder.printServiceSettings
        )
    }

    private fun isDisplayRetailerPricing(
        printService: IPrintService?,
        printServiceSettings: IPrintServiceSettings?
    ): Boolean {
        val mSingleRetailer: Boolean =
            printServiceSettings != null && printServiceSettings.isSingleRetailer
        // Single-retailer settings never enforce retailer pricing. Otherwise the service's flag
        // decides, where null or a NumberFormatException both count as false.
        if (printService != null && !mSingleRetailer) {
            try {
                return printService.doesEnforceRetailerPricing() ?: false
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        return false
    }

    fun isShippingOptionEnabled(context: Context?, printicularOrder: PrinticularOrder?): Boolean {
        // Shipping options need a context, the remote flag and service id "21". The id check can
        // only pass with a non-null order, which the !! below relies on.
        if (context != null
            && FirebaseSettings.isShippingOptionsEnable(context)
            && "21" == printicularOrder?.printService?.id
        ) {
            return doesExceedShippingOptionCategoryLimit(printicularOrder!!).not()
        }
        return false
    }

    private fun doesExceedShippingOptionCategoryLimit(printicularOrder: PrinticularOrder): Boolean {
        val categoryNames = mutableListOf<String>()

        // Collects the distinct non-blank category names across all line items. Null or blank
        // names are ignored.
        printicularOrder.allV2LineItems.forEach { lineItem ->
            val categoryName = lineItem.product?.categoryName
            if (!categoryName.isNullOrBlank() && !categoryNames.contains(categoryName)) {
                categoryNames.add(categoryName)
            }
        }

        // Two or more distinct categories exceed the limit. Items in "Prints", "Prints" and
        // "Canvas" give 2 names, so shipping options are turned off.
        return categoryNames.size > 1
    }
}
