/*
 * Works out which products a user may pick within one category and publishes them as Compose
 * state. initialize reuses the client and region already on the shared order when both are set,
 * and filters right away. Otherwise it fetches a client by country in viewModelScope, writes the
 * client and its default region back onto the order, then filters. Filtering keeps products whose
 * category ID belongs to the selected category and whose ID is not hidden. For store-first pickup
 * it also requires the store to list the product's code, and a failed client call is logged and
 * ends in an empty list.
 */
package com.zenvatia.printicularandroid.screen.chooseproductforcategory.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.initializer
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.model.ChooseProductForCategoryUIState
import com.zenvatia.printicularandroid.settings.CountryInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChooseProductForCategoryViewModel(
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker
) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads it through uiState.
     */
    private val _uiState = mutableStateOf(ChooseProductForCategoryUIState())
    val uiState: State<ChooseProductForCategoryUIState>
        get() = _uiState

    /**
     * The order is shared, so a client and region stored by an earlier screen or an earlier call
     * skip the network request entirely.
     */
    fun initialize(
        countryInfo: CountryInfo,
        selectedCategory: CategoryListItem?,
        isPickupOrder: Boolean,
        hiddenProductsIds: List<String>
    ) {
        val client = printicularOrder.client
        val selectedRegion = printicularOrder.selectedRegion
        if (client != null && selectedRegion != null) {
            loadProducts(
                selectedCategory = selectedCategory,
                isPickupOrder = isPickupOrder,
                selectedRegion = selectedRegion,
                hiddenProductsIds = hiddenProductsIds
            )
        } else {
            getClient(
                countryInfo = countryInfo,
                selectedCategory = selectedCategory,
                isPickupOrder = isPickupOrder,
                hiddenProductsIds = hiddenProductsIds
            )
        }
    }

    fun setSelectedProduct(selectedProduct: IProduct) {
        // copy keeps the product list and every other field, changing only the selection.
        _uiState.value = _uiState.value.copy(selectedProduct = selectedProduct)
    }

    private fun loadProducts(
        selectedCategory: CategoryListItem?,
        isPickupOrder: Boolean,
        selectedRegion: IClientRegion?,
        hiddenProductsIds: List<String>
    ) {
        // Reached after a failed client call or a client with no default region; the list is
        // cleared rather than left stale.
        if (selectedRegion == null) {
            _uiState.value = ChooseProductForCategoryUIState(false, availableProducts = listOf())
            return
        }
        // For example, a product whose category ID is in selectedCategory.categoryIds and whose ID
        // is not hidden survives only if its code is in the store's product codes. A null store,
        // null print service or null category removes every product.
        val clientProducts = if (isPickupOrder && selectedRegion.getUserFlow() == UserFlowType.STORE_FIRST) {
            val printService = printicularOrder.printService
            val store = printicularOrder.store
            // Store-first pickup: only products the chosen store offers
            printService
                ?.getProducts()
                ?.filter { product -> selectedCategory?.categoryIds?.any { id -> id == product.getCategoryId() } ?: false }
                ?.filter { product -> !hiddenProductsIds.any { productId -> productId == product.getId() } }
                ?.filter { product -> store?.getProductCodes()?.contains(product.getProductCode()) ?: false }
                ?: listOf()
        } else {
            // Used for delivery, and for pickup when the region's flow is not store-first; the
            // region's default pickup or delivery service supplies the list, and a missing service
            // yields an empty list.
            val printService = if (isPickupOrder) selectedRegion.defaultPickupPrintService?.printService else selectedRegion.defaultDeliveryPrintService?.printService
            printService?.products
                ?.filter { product -> selectedCategory?.categoryIds?.any { id -> id == product.getCategoryId() } ?: false }
                ?.filter { product -> !hiddenProductsIds.any { productId -> productId == product.getId() } }
                ?: listOf()
        }
        // A fresh state object is built, so any earlier selectedProduct is replaced by the
        // constructor's default.
        _uiState.value = ChooseProductForCategoryUIState(
            false,
            availableProducts = clientProducts
        )
    }

    private fun getClient(
        countryInfo: CountryInfo,
        selectedCategory: CategoryListItem?,
        isPickupOrder: Boolean,
        hiddenProductsIds: List<String>
    ) {
        viewModelScope.launch {
            try {
                val client = sdk.getClientByCountry(
                    countryInfo.slug,
                    countryInfo.countryCode,
                    "null,template-card,photo-book,photo-book-client-supplied-cover,photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform",
                )
                // Keeps the writes to the shared order and to the state on the main thread.
                withContext(Dispatchers.Main) {
                    printicularOrder.client = client
                    // A null client leaves the region null, which makes loadProducts publish an
                    // empty list.
                    val defaultRegion = client?.defaultRegion
                    printicularOrder.selectedRegion = defaultRegion
                    loadProducts(
                        selectedCategory = selectedCategory,
                        isPickupOrder = isPickupOrder,
                        selectedRegion = defaultRegion,
                        hiddenProductsIds = hiddenProductsIds
                    )
                }
            } catch (exception: PrinticularSdkError) {
                withContext(Dispatchers.Main) {
                    tracker.logError(
                        "get_client_call_failed",
                        exception.message ?: "Unknown error",
                        null,
                        exception.code,
                        exception.message,
                    )
                    // Passing a null region still sends the screen a final state, with an empty
                    // list.
                    loadProducts(
                        selectedCategory = selectedCategory,
                        isPickupOrder = isPickupOrder,
                        selectedRegion = null,
                        hiddenProductsIds = hiddenProductsIds
                    )
                }
            }
        }
    }

    companion object Factory {
        /**
         * The factory holds a single initializer, so each create call builds a new view model from
         * the same three dependencies.
         */
        fun provideFactory(
            sdk: PrinticularSDK,
            printicularOrder: PrinticularOrder,
            tracker: AnalyticsTracker,
        ): ViewModelProvider.Factory {
            return InitializerViewModelFactoryBuilder().apply {
                initializer {
                    ChooseProductForCategoryViewModel(
                        sdk = sdk,
                        printicularOrder = printicularOrder,
                        tracker = tracker,
                    )
                }
            }.build()
        }
    }
}
