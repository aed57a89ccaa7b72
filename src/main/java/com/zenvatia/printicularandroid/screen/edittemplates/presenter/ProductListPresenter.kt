/*
 * Fills product selection rows with name, localized price, thumbnail and selected state. The
 * presenter tracks one selected product. On each click it swaps that product and tells the
 * listener both the new and the previous selection. isGrid only stores the layout state for
 * whoever reads it.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.presenter

import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.printicularandroid.screen.edittemplates.DesignActionListeners
import com.zenvatia.printicularandroid.screen.edittemplates.EditTemplatesContract
import com.zenvatia.printicularandroid.screen.edittemplates.view.viewholders.SelectProductViewHolder
import com.zenvatia.printicularandroid.settings.CountrySettings
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import java.util.Currency

/**
 * Presenter that handles the presentation logic for [SelectProductView] entities
 */
class ProductListPresenter(
    private val selectedItemId: String? = null,
    private val countrySettings: CountrySettings,
    private val printService: IPrintService,
    private val products: List<IProduct> = emptyList(),
    private val productActionListener: DesignActionListeners.ProductActionListener,
    private val pricePrefix: String? = null,
    private val store: IStore? = null,
    private val retailerCurrency: String? = null
) : EditTemplatesContract.ProductListPresenter {

    override var isGrid: Boolean = false

    /**
     * A blank or null id selects the first product (null when the list is empty); an id that
     * matches no product leaves nothing selected.
     */
    private var selectedProduct: IProduct? = if (selectedItemId.isNullOrBlank()) {
        products.firstOrNull()
    } else {
        products.firstOrNull { product -> product.id == selectedItemId }
    }

    override fun bindProductView(holder: SelectProductViewHolder, position: Int) {
        val product = products[position]
        holder.setName(product.shortDescription ?: "")
        // A product without a resolvable price is shown as 0.0.
        val price = PrintServiceUtils.getPrice(countrySettings, printService, product, store) ?: 0.0
        val currencyAbbreviation = countrySettings.currencySettings.currency
        // The country's currency code wins; retailerCurrency is used only when that code is null
        // or empty, and an unknown code makes Currency.getInstance throw.
        val currency = Currency.getInstance(if (!currencyAbbreviation.isNullOrEmpty()) currencyAbbreviation else retailerCurrency)
        val symbol = currency.symbol
        holder.setPrice(price, symbol, pricePrefix)
        // Uses the first image whose mobile metadata marks it as a thumbnail, otherwise an empty
        // URL.
        holder.setImage(product.productImages?.find { it.productImageMetaData?.mobileMetaData?.isThumbnail == true }?.thumbnailUrl ?: "")
        holder.setOnClickListener {
            // The previous selection is captured before it is overwritten, so the listener
            // receives both.
            val oldProduct = selectedProduct
            selectedProduct = product
            productActionListener.onProductSelected(product, oldProduct)
        }
        // Selection is matched by id, so an equal id in another instance still shows as selected.
        holder.setSelected(product.id == selectedProduct?.id)
    }

    override val itemCount: Int
        get() = products.size

    override fun setIsGrid(newLayoutState: Boolean) {
        isGrid = newLayoutState
    }
}
