/*
 * Drives an ad landing screen that shows the products of one chosen category, split into delivery
 * and pickup lists. The view model publishes an immutable AdLandingUIState through Compose state.
 * initialize either reuses the client and region already held on the shared PrinticularOrder, or
 * fetches the client for the country first, saves it on that order and then filters products.
 * Later calls from the screen change the tab, the delivery or pickup choice and the chosen
 * product. Further calls then write the print service and a new order item back into the same
 * shared order.
 */
package com.zenvatia.printicularandroid.screen.adlanding.viewmodel

import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.CategoryDeeplink
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.screen.adlanding.model.AdLandingUIState
import com.zenvatia.printicularandroid.settings.CountryInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The SDK, order and tracker come from outside through provideFactory, so the PrinticularOrder is
 * shared with whoever created it and is changed in place here.
 */
class AdLandingViewModel(
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker
) : ViewModel() {
    companion object {
        private const val TAG = "AdLandingViewModel"

        fun provideFactory(
            sdk: PrinticularSDK,
            printicularOrder: PrinticularOrder,
            tracker: AnalyticsTracker
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                AdLandingViewModel(sdk, printicularOrder, tracker)
            }
        }
    }

    /**
     * Every update assigns a new state object rather than mutating one, so Compose observers of
     * uiState see each change; only this class can write it.
     */
    private val _uiState = mutableStateOf(AdLandingUIState())
    val uiState: State<AdLandingUIState> = _uiState

    /**
     * Several retailers share the region when the print service settings say it is not a single
     * retailer; tabs then carry the retailers' names.
     */
    val isMultiRetailer: Boolean
        get() = printicularOrder.printServiceSettings?.isSingleRetailer == false

    /**
     * Forwards to the full overload using the sdk, order and tracker held by this instance.
     */
    fun initialize(
        countryInfo: CountryInfo,
        categoryDeeplink: CategoryDeeplink?,
        selectedCategory: CategoryListItem
    ) = initialize(countryInfo, selectedCategory, printicularOrder, tracker, sdk)

    fun initialize(
        countryInfo: CountryInfo,
        selectedCategory: CategoryListItem,
        printicularOrder: PrinticularOrder,
        tracker: AnalyticsTracker,
        sdk: PrinticularSDK
    ) {
        // Replaces the whole state, so any earlier product, tab or pickup choice is cleared while
        // loading.
        _uiState.value = AdLandingUIState(isLoading = true)

        val client = printicularOrder.client
        val region = printicularOrder.selectedRegion

        // Both a client and a region must already be on the order to skip the network; a client
        // without a region still triggers a fresh fetch.
        if (client != null && region != null) {
            loadProducts(selectedCategory, region)
        } else {
            getClient(countryInfo, selectedCategory, printicularOrder, tracker, sdk)
        }
    }

    /**
     * This is somewhat complex to load the correct products needed for
     * the selected category list:
     * 1. from a category list and selected delivery option/region,
     *    determine which print service is used for the region
     * 2. get the list of products for that print service
     * 3. filter the products for any of the product categories
     */
    internal fun loadProducts(
        selectedCategory: CategoryListItem,
        selectedRegion: IClientRegion?
    ) {
        // there is no way to continue without a selected region
        if (selectedRegion == null) {
            _uiState.value = AdLandingUIState(isLoading = false) // make loading false
            return
        }

        // A region lacking a default print service, or a service lacking products, yields an empty
        // list instead of failing.
        val productsDelivery = selectedRegion.defaultDeliveryPrintService
            ?.printService?.products ?: emptyList()
        val productsPickup = selectedRegion.defaultPickupPrintService
            ?.printService?.products ?: emptyList()
        // Keeps products whose categoryId is in the category's ids, for example ids [3, 5] keep
        // products of category 3 and 5 and drop one of category 4.
        val deliveryProducts = productsDelivery.filter { selectedCategory.categoryIds.contains(it.categoryId) }
        val pickupProducts = productsPickup.filter { selectedCategory.categoryIds.contains(it.categoryId) }
        Log.i(TAG, "loadProducts: deliveryPrintService: ${selectedRegion.defaultDeliveryPrintService?.printService?.id}")
        Log.i(TAG, "loadProducts: pickupPrintService: ${selectedRegion.defaultPickupPrintService?.printService?.id}")
        Log.i(TAG, "loadProducts: deliveryProducts: ${deliveryProducts.size}")
        deliveryProducts.forEach {
            Log.i(TAG, "loadProducts: category: ${it.categoryId}, product: ${it.id} ${it.name}")
        }
        Log.i(TAG, "loadProducts: pickupProducts: ${pickupProducts.size}")
        pickupProducts.forEach {
            Log.i(TAG, "loadProducts: category: ${it.categoryId}, product: ${it.id} ${it.name}")
        }
        // A new state object is built, so fields not named here fall back to AdLandingUIState
        // defaults; pickup is preselected whenever at least one pickup product matched.
        _uiState.value = AdLandingUIState(
            isLoading = false,
            deliveryProducts = deliveryProducts,
            pickupProducts = pickupProducts,
            isPickupOrder = pickupProducts.isNotEmpty()
        )
    }

    private fun getClient(
        countryInfo: CountryInfo,
        selectedCategory: CategoryListItem,
        printicularOrder: PrinticularOrder,
        tracker: AnalyticsTracker,
        sdk: PrinticularSDK
    ) {
        Log.i(TAG, "getClient: slug: ${countryInfo.slug}, countryCode: ${countryInfo.countryCode}")

        viewModelScope.launch {
            try {
                // The third argument is passed to the SDK unchanged as a fixed comma-separated
                // string.
                val client = sdk.getClientByCountry(
                    countryInfo.slug,
                    countryInfo.countryCode,
                    "null,template-card,photo-book,photo-book-client-supplied-cover,photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform"
                )

                // The shared order and the UI state are written on the main dispatcher.
                withContext(Dispatchers.Main) {
                    // Saving the client and its default region on the order lets a later
                    // initialize take the direct loadProducts path without fetching again.
                    printicularOrder.client = client
                    printicularOrder.selectedRegion = client?.defaultRegion
                    loadProducts(selectedCategory, client?.defaultRegion)
                }
            } catch (exception: PrinticularSdkError) {
                // Only PrinticularSdkError is caught here; the error is logged with "Unknown
                // error" when it has no message, and loadProducts with a null region then just
                // ends the loading state.
                withContext(Dispatchers.Main) {
                    tracker.logError(
                        "get_client_call_failed",
                        exception.message ?: "Unknown error",
                        null,
                        exception.code,
                        exception.message
                    )
                    // we can still try to move forward without a region
                    loadProducts(selectedCategory, null)
                }
            }
        }
    }

    fun onDeliveryPickupSelected(isPickupOrder: Boolean) {
        // copy keeps the products, tab and selected product, changing only the pickup flag.
        _uiState.value = _uiState.value.copy(isPickupOrder = isPickupOrder)
    }

    fun onTabSelected(isPickupOrder: Boolean, tabIndex: Int) {
        // Two separate state writes happen, first the pickup flag and then the tab index, each
        // building on the previous value.
        onDeliveryPickupSelected(isPickupOrder)
        _uiState.value = _uiState.value.copy(selectedAdLandingPageIndex = tabIndex)
    }

    fun setSelectedProduct(product: IProduct) {
        _uiState.value = _uiState.value.copy(selectedProduct = product)
    }

    /**
     * The order's print service becomes the selected region's one with this id, or null when the
     * region has none.
     */
    fun assignPrintService(printServiceId: Int?) {
        // Ids are compared as strings, so 42 matches a print service whose id is "42"; with no
        // match the order's print service is set to null.
        printicularOrder.printService = printicularOrder.selectedRegion?.clientRegionPrintServices
            ?.firstOrNull { it.printService?.id == printServiceId?.toString() }
            ?.printService
    }

    /**
     * Adds an order item for the selected product, after dropping items that never got a photo,
     * and returns its position; null when no product is selected.
     */
    fun getOrderItemIndex(): Int? {
        val product = uiState.value.selectedProduct ?: return null
        // Removal runs before adding, so the new item, which is added without a photo, is not
        // dropped by this same call.
        printicularOrder.v2OrderItems.removeIf { it.getPhoto(null) == null }
        val orderItem = ProductFirstOrderItem(product)
        printicularOrder.v2OrderItems.add(orderItem)
        // indexOf returns the first item equal to the new one; when nothing earlier equals it,
        // this is the last position in the list.
        return printicularOrder.v2OrderItems.indexOf(orderItem)
    }
}
