/*
 * Loads a promo screen for one product list and turns its first product into an order item.
 * loadContent finds the list inside the order's client region lists, builds a product group from
 * its rows, and publishes the first product, a named dialog and a title as Compose state. Content
 * comes from the order when it is already cached; otherwise it is fetched from the SDK in a
 * coroutine, followed by a separate fetch of image transforms. assignLineItem reads the product
 * from that state and the group from the field, so it needs loadContent to have finished first.
 */
package com.zenvatia.printicularandroid.screen.productpromo.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IProductList
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.ProductGroup
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.screen.productpromo.model.ProductPromoUiState
import kotlinx.coroutines.launch

class ProductPromoViewModel(
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker
) : ViewModel() {

    /**
     * Written only here. The UI reads it through uiState, so each assignment triggers a
     * recomposition.
     */
    private val _uiState = mutableStateOf(ProductPromoUiState())
    val uiState: State<ProductPromoUiState> = _uiState

    /**
     * Set by loadContent and copied onto the order by assignLineItem.
     */
    private var productGroup: ProductGroup? = null

    companion object Factory {
        /**
         * Name of the content dialog picked out in both content branches of loadContent.
         */
        const val DIALOG_NAME = "LandingScreen"
        fun provideFactory(
            sdk: PrinticularSDK,
            printicularOrder: PrinticularOrder,
            tracker: AnalyticsTracker,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ProductPromoViewModel(sdk, printicularOrder, tracker)
            }
        }
    }

    fun getProductGroup(): ProductGroup? {
        return productGroup
    }

    fun setProductGroup(productGroup: ProductGroup?) {
        this.productGroup = productGroup
    }

    fun loadContent(productListKey: String) {
        // Replacing the whole state clears any product, dialog or transform from a previous load.
        _uiState.value = ProductPromoUiState(isLoading = true)

        val clientRegionProductLists = printicularOrder.clientRegionProductLists
        // The path is the "mobile-category-selection" section, then its child list whose key
        // matches, then that list's first child list. Any missing step yields null and an empty
        // product list.
        val productListLists = clientRegionProductLists
            ?.firstOrNull { clientRegionProductList -> clientRegionProductList.section == "mobile-category-selection" }
            ?.productList?.childProductListLists
        val productListList: IProductList? = productListLists
            ?.firstOrNull { productListList -> productListList.childProductList?.listKey == productListKey }
            ?.childProductList
        val childProductList: IProductList? = productListList?.childProductListLists?.firstOrNull()?.childProductList
        // Within each row, default products come first, and then the rows are flattened. For
        // example, rows [A, B(default)] and [C] give [B, A, C], so firstProduct is B.
        val productList: List<IProduct> = childProductList?.productListRows?.mapNotNull { productListRow ->
            productListRow.productListRowProducts?.sortedByDescending { productListRowProduct ->
                    productListRowProduct.isDefault
                }?.mapNotNull { productListRowProduct ->
                    productListRowProduct.product
                }
        }?.flatten() ?: listOf()

        productGroup = ProductGroup(productList, listOf(), null)
        val firstProduct: IProduct? = productList.firstOrNull()

        // Content already on the order skips the network. In this branch, transform stays unset.
        if (printicularOrder.content != null) {
            val content = printicularOrder.content
            val dialog = content?.contentData?.dialogs?.firstOrNull { it.name == DIALOG_NAME }
            _uiState.value = ProductPromoUiState(
                isLoading = false,
                product = firstProduct,
                content = dialog,
                title = productListList?.displayName
            )
            return
        }
        viewModelScope.launch {
            try {
                // showForContentId is used when present; otherwise contentId is used.
                val content = sdk.getContent(productListList?.productListMetaData?.showForContentId ?: productListList?.productListMetaData?.contentId)
                val dialog = content.contentData?.dialogs?.firstOrNull { it.name == DIALOG_NAME }
                _uiState.value = ProductPromoUiState(
                    isLoading = false,
                    product = firstProduct,
                    content = dialog,
                    title = productListList?.displayName
                )
                // Kept in its own try, so a failure here leaves the product and dialog already
                // shown.
                try {
                    val imageTransforms = sdk.getImageTransformTypes()
                    printicularOrder.setAvailableImageTransforms(imageTransforms.toMutableList())
                    // copy keeps the loaded product and dialog. transform is null when no
                    // transform id matches the product's default.
                    _uiState.value = uiState.value.copy(transform = imageTransforms.find { imageTransform ->
                        imageTransform.id == firstProduct?.productMetaData?.defaultTransformationId
                    })
                } catch (e: PrinticularSdkError) {
                    tracker.logError(
                        "ProductPromoViewModel",
                        "getImageTransforms",
                        null,
                        e.code,
                        e.errorTitle
                    )
                }
            } catch (e: PrinticularSdkError) {
                // On a content failure, only the title survives. Product and dialog become null.
                _uiState.value = ProductPromoUiState(
                    isLoading = false,
                    title = productListList?.displayName
                )
                tracker.logError(
                    "ProductPromoViewModel",
                    "loadContent",
                    null,
                    e.code,
                    e.errorTitle
                )
            }
        }
    }

    /**
     * Returns the new item's index in v2OrderItems, or -1 when no product has been loaded.
     */
    fun assignLineItem(): Int {
        val product = uiState.value.product ?: return -1
        // Drops every item whose getPhoto(null) returns null before the product item is added.
        printicularOrder.v2OrderItems.removeIf { v2OrderItem ->
            v2OrderItem.getPhoto(null) == null
        }
        // Matches the product's numeric printServiceId against string ids. When nothing matches,
        // printService is set to null.
        printicularOrder.printService = printicularOrder.selectedRegion.clientRegionPrintServices
            ?.firstOrNull { clientRegionPrintService ->
                clientRegionPrintService.printService?.id == product.printServiceId.toString()
            }?.printService
        val productFirstOrderItem = ProductFirstOrderItem(product)
        printicularOrder.v2OrderItems.add(productFirstOrderItem)
        printicularOrder.productGroup = productGroup
        printicularOrder.setStore(null, false)
        // indexOf returns the first equal item, which is the one just appended unless an earlier
        // item compares equal.
        return printicularOrder.v2OrderItems.indexOf(productFirstOrderItem)
    }
}
