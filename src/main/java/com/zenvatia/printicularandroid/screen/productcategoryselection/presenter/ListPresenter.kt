/*
 * Binds each row of the product list: name, image, optional price and selection highlight. A click
 * records the product as the new selection and then tells the OnProductSelectedListener. The
 * highlight is only set at bind time, so the listener has to rebind the list for it to move.
 */
package com.zenvatia.printicularandroid.screen.productcategoryselection.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.screen.productcategoryselection.OnProductSelectedListener
import com.zenvatia.printicularandroid.screen.productcategoryselection.ProductCategorySelectionContract
import com.zenvatia.printicularandroid.settings.CountrySettings
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import java.util.Currency

/**
 * The products of the category to choose from: name, picture and, when prices are shown, the
 * price in the country's currency. The first product starts selected.
 */
class ListPresenter(
    private val products: List<IProduct>,
    private val countrySettings: CountrySettings,
    private val printService: IPrintService,
    private val enablePriceDisplay: Boolean,
    private val onProductSelectedListener: OnProductSelectedListener
) : ProductCategorySelectionContract.ListPresenter {

    /**
     * Null for an empty list, and then no row is highlighted. bindView compares it by id.
     */
    private var selectedProduct: IProduct? = products.firstOrNull()

    override fun bindView(holder: ProductCategorySelectionContract.ProductView, position: Int) {
        val product = products[position]
        // The short description comes first, then the name. With neither, the row shows empty
        // text.
        holder.setProductName(product.shortDescription ?: product.name ?: "")
        // Prefers the image marked as a mobile thumbnail, then the first image, else null.
        holder.setProductImage(
            product.productImages?.firstOrNull { it.productImageMetaData?.mobileMetaData?.isThumbnail == true }
                ?: product.productImages?.firstOrNull()
        )

        // The price is looked up even when price display is off. A null price hides the price too.
        val price = PrintServiceUtils.getPrice(countrySettings, printService, product, null)
        if (enablePriceDisplay && price != null) {
            // Currency.getInstance throws for a code it does not know, so the country settings
            // must hold a valid currency code.
            holder.setProductPrice(price, Currency.getInstance(countrySettings.currencySettings.currency).symbol)
            holder.showPrice()
        } else {
            holder.hidePrice()
        }

        holder.setSelected(product.id == selectedProduct?.id)
        holder.setOnClickListener {
            selectedProduct = product
            onProductSelectedListener.onProductSelected(product)
        }
    }

    override fun getItemCount(): Int = products.size
}
