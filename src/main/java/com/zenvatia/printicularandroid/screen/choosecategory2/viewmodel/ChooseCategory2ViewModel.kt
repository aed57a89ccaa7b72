/*
 * Backs a category-selection screen with two state flows: one for the category list of a country,
 * fetched from the SDK, and one for the delivery and pickup products of a chosen category.
 * getProductLists stores the fetched lists on the shared order, and getProductsFromProductLists
 * reads them back later with the selected list item. So the LICENSING_PRODUCTS, TMOBILE and ZOMBIE
 * flows find products only after a successful list load and a setSelectedListItem call.
 * fetchProducts reuses the client and region already on the order; otherwise getClient fetches
 * them first, then calls loadProductsForCategory on the main dispatcher.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2.viewmodel

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.UserAccountSdk
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.ProductListFlow
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant
import com.zenvatia.printicularandroid.screen.choosecategory2.model.ListItem
import com.zenvatia.printicularandroid.screen.choosecategory2.model.state.ClientLoadingState
import com.zenvatia.printicularandroid.screen.choosecategory2.model.state.ProductListLoadingState
import com.zenvatia.printicularandroid.settings.AppSettings
import com.zenvatia.printicularandroid.settings.CountryInfo
import com.zenvatia.printicularandroid.settings.CountrySettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Writes to client, selectedRegion, clientRegionProductLists and productGroup go to the
 * printicularOrder instance passed in, so any other holder of that same instance sees them.
 */
@Suppress("WeakerAccess")
class ChooseCategory2ViewModel(
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker
    ) : ViewModel() {
    /**
     * provideFactory returns a factory whose initializer builds the view model from the three
     * given dependencies, so the caller decides which order and tracker instances the screen
     * shares.
     */
    companion object Factory {
        /**
         * Matched against each list's section both when building the category list and when
         * resolving the special flows in getProductsFromProductLists.
         */
        const val CHOOSE_CATEGORY_SECTION = "mobile-category-selection"

        fun provideFactory(
            sdk: PrinticularSDK,
            printicularOrder: PrinticularOrder,
            tracker: AnalyticsTracker
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ChooseCategory2ViewModel(
                    sdk,
                    printicularOrder,
                    tracker
                )
            }
        }
    }

    /**
     * Starts as Loading, so the screen shows loading before getProductLists first runs. Once
     * Loaded it stays there, because getProductLists returns early on Loaded.
     */
    private val _productListLoadingState = MutableStateFlow<ProductListLoadingState>(ProductListLoadingState.Loading())
    val productListLoadingState: StateFlow<ProductListLoadingState> = _productListLoadingState

    /**
     * Stays Idle until a product fetch. Loading is set only by getClient, so a fetch with a cached
     * client and region goes straight to Loaded or Error.
     */
    private val _clientLoadingState = MutableStateFlow<ClientLoadingState>(ClientLoadingState.Idle())
    val clientLoadingState: StateFlow<ClientLoadingState> = _clientLoadingState

    /**
     * Its productListKey chooses the child list in getProductsFromProductLists, so it must be set
     * before products are loaded for the special flows.
     */
    private val _selectedListItem = mutableStateOf<ListItem?>(null)
    val selectedListItem: State<ListItem?> = _selectedListItem

    private val _isLoggedIn: MutableState<Boolean> = mutableStateOf(false)
    val isLoggedIn: State<Boolean> = _isLoggedIn

    /**
     * Seeded once from the order's promoId when the view model is created.
     */
    private val _promoId: MutableState<String?> = mutableStateOf(printicularOrder.promoId)
    val promoId: State<String?> = _promoId

    /**
     * productGroup is cleared on every call, a null item included, so a group chosen under an
     * earlier category is not carried over.
     */
    fun setSelectedListItem(listItem: ListItem?) {
        _selectedListItem.value = listItem
        printicularOrder.productGroup = null
    }

    /**
     * Only a Loaded state blocks a new request; Loading and Error both allow it, so a retry after
     * an Error passes the guard. Loading(true) is published before the coroutine starts.
     */
    fun getProductLists(
        countrySettings: CountrySettings,
        categoryScreenVariant: CategoryScreenVariant
    ) {
        if (_productListLoadingState.value is ProductListLoadingState.Loaded) {
            return
        }

        _productListLoadingState.value = ProductListLoadingState.Loading(true)
        viewModelScope.launch {
            try {
                // Runs in viewModelScope and is cancelled when the view model is cleared.
                val productLists = sdk.getProductLists(countrySettings.countryInfo.countryCode)
                // Only an empty result falls back to the local category list. A null result skips
                // this branch, is stored, and then ends the coroutine at the section lookup with
                // an Error state.
                if(productLists?.isEmpty() == true){
                    val categoryList = AppSettings.getCategoryList(countrySettings)

                    val leftLogo = AppSettings.getLeftLogo(countrySettings)
                    val rightLogo = AppSettings.getRightLogo(countrySettings)
                    // The back button is shown only for the NONE screen variant.
                    val showBackButton = categoryScreenVariant == CategoryScreenVariant.NONE
                    // Each local category becomes an item keyed by its id as a string; only the
                    // key and category are set, so the item carries no server name, sort order or
                    // icon.
                    val newList = categoryList.map { listItem ->
                        ListItem(
                            productListKey = listItem.id.toString(),
                            categoryListItem = listItem,
                        )
                    }
                    _productListLoadingState.value = ProductListLoadingState.Loaded(
                        newList,
                        leftLogo = leftLogo,
                        rightLogo = rightLogo,
                        showBackButton = showBackButton)
                    return@launch
                }

                // Stored before the section lookup, so later product loads can walk these lists;
                // the empty-result branch above returns first and leaves the earlier value on the
                // order.
                printicularOrder.clientRegionProductLists = productLists

                // Only the first list in the category-selection section is used. If no list
                // matches, the coroutine ends with an Error state.
                val list = productLists?.firstOrNull { it.section == CHOOSE_CATEGORY_SECTION }
                val currentProductList = list?.productList ?: run {
                    _productListLoadingState.value =
                        ProductListLoadingState.Error("Error", "Unknown error")
                    return@launch
                }

                val listItems = ArrayList<ListItem>()
                // Children that CategoryListItem.getCategoryListItem cannot map from their
                // category name and flow yield null and are skipped, so they never appear on
                // screen.
                currentProductList.childProductListLists?.forEach { childProductListList ->
                    val categoryName =
                        childProductListList.childProductList?.productListMetaData?.categoryName
                    val productListFlow =
                        childProductListList.childProductList?.productListMetaData?.flow

                    val categoryListItem =
                        CategoryListItem.getCategoryListItem(categoryName, productListFlow)

                    if (categoryListItem != null) {
                        // A missing key, name or icon becomes an empty string. The icon is the
                        // first image flagged as a mobile thumbnail. productListFlow is given the
                        // list key, not the metadata flow.
                        listItems.add(
                            ListItem(
                                productListKey = childProductListList.childProductList?.listKey ?: "",
                                productListDisplayName = childProductListList.childProductList?.displayName ?: "",
                                sortOrder = childProductListList.sortOrder,
                                sortOrderDisplayName = childProductListList.childProductList?.displayName ?: "",
                                productListImageIconUrl = childProductListList.childProductList?.productListImages?.firstOrNull { it.productListImageMetaData?.mobileMetaData?.isThumbnail == true }?.url ?: "",
                                productListFlow = childProductListList.childProductList?.listKey,
                                categoryListItem = categoryListItem,
                                showForContentId = childProductListList.childProductList?.productListMetaData?.showForContentId,
                            )
                        )
                    }
                }

                val leftLogo =
                    currentProductList?.productListMetaData?.leftLogo
                val rightLogo =
                    currentProductList?.productListMetaData?.rightLogo
                // Published once after the loop, with the items sorted highest sortOrder first.
                // With no children the list is empty. showBackButton is not passed here, so its
                // default applies.
                _productListLoadingState.value = ProductListLoadingState.Loaded(
                    listItems.sortedByDescending { it.sortOrder },
                    leftLogo,
                    rightLogo
                )
            } catch (exception: PrinticularSdkError) {
                // Only PrinticularSdkError is caught. It is logged, a retry-UI event is recorded,
                // and the Error state lets a later call pass the Loaded guard.
                exception.printStackTrace()

                tracker.logError("get_client_call_failed",exception.message ?: "Unknown error", null, null, null)

                tracker.logEvent(
                    AnalyticsInterface.Category.DEBUG,
                    AnalyticsInterface.SubCategory.NAVIGATION,
                    "display_retry_ui",
                    "Displayed Retry UI on ChooseCategoryUI",
                    null,
                    null
                )

                _productListLoadingState.value =
                    ProductListLoadingState.Error("Error", exception.message ?: "Unknown error")
            }
        }
    }

    /**
     * Writes the fetched client and its default region to the order, then loads the category's
     * products from that region. A null client gives a null region, which loadProductsForCategory
     * turns into an Error state.
     */
    private fun getClient(
        countryInfo: CountryInfo,
        selectedCategory: CategoryListItem,
        hiddenProductsIds: List<String>
    ){
        _clientLoadingState.value = ClientLoadingState.Loading()

        viewModelScope.launch {
            try {
                val productTags = "null,template-card,photo-book,photo-book-client-supplied-cover,photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform"
                val client = sdk.getClientByCountry(
                    slug = countryInfo.slug,
                    countryCode = countryInfo.countryCode,
                    productTags = productTags
                )
                // Switches to the main dispatcher before writing to the order and calling
                // loadProductsForCategory, which sets the state flow.
                withContext(Dispatchers.Main) {
                    printicularOrder.client = client
                    val defaultRegion = client?.defaultRegion
                    printicularOrder.selectedRegion = defaultRegion
                    loadProductsForCategory(
                        selectedCategory,
                        defaultRegion,
                        hiddenProductsIds
                    )
                }
            } catch (exception: PrinticularSdkError) {
                // Unlike the list request, this error log also passes the SDK error code and
                // message.
                withContext(Dispatchers.Main) {
                    tracker.logError(
                        "get_client_call_failed",
                        exception.message ?: "Unknown error",
                        null,
                        exception.code,
                        exception.message
                    )

                    tracker.logEvent(
                        AnalyticsInterface.Category.DEBUG,
                        AnalyticsInterface.SubCategory.NAVIGATION,
                        "display_retry_ui",
                        "Displayed Retry UI on ChooseCategoryUI",
                        null,
                        null
                    )

                    _clientLoadingState.value =
                        ClientLoadingState.Error("Error", exception.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * Both client and region must already be on the order to skip the network. If either is
     * missing, getClient runs and replaces both values on the order.
     */
    fun fetchProducts(
        countryInfo: CountryInfo,
        hiddenProductsIds: List<String>,
        selectedCategory: CategoryListItem
    ) {
        val client = printicularOrder.client
        val region = printicularOrder.selectedRegion
        if (client != null && region != null) {
            loadProductsForCategory(
                selectedCategory,
                region,
                hiddenProductsIds
            )
        } else {
            getClient(
                countryInfo,
                selectedCategory,
                hiddenProductsIds
            )
        }
    }

    /**
     * Loads the products of the selected category into the client loading state flow.
     * It doesn't make an API call.
     */
    fun loadProductsForCategory(
        selectedCategory: CategoryListItem,
        selectedRegion: IClientRegion?,
        hiddenProductsIds: List<String>
    ) {

        // A null region ends with a retry-UI event and an Error state, and leaves the order
        // untouched.
        if (selectedRegion == null) {

            tracker.logEvent(
                AnalyticsInterface.Category.DEBUG,
                AnalyticsInterface.SubCategory.NAVIGATION,
                "display_retry_ui",
                "Displayed Retry UI on ChooseCategoryUI",
                null,
                null
            )

            _clientLoadingState.value = ClientLoadingState.Error(
                title = "Error",
                description = "Selected region is null"
            )
            return
        }

        // product selection is based on isSingleRetailer setting
        // if there are multiple retailers - get all the PickupRetailers and
        // use their products instead of getting the one printService Object

        val isMultiRetailer = printicularOrder.printServiceSettings?.isSingleRetailer == false
        // Multi-retailer holds only when the settings exist and isSingleRetailer is false; missing
        // settings count as a single retailer.
        val isStoreFirst = selectedRegion.userFlow == UserFlowType.STORE_FIRST

        // In a multi-retailer, store-first region, the products of every PICKUP print service are
        // joined in service order, duplicates kept. Example: two pickup services with 3 and 2
        // products give 5. Otherwise only the default pickup service's products are used.
        val pickupProducts: List<IProduct> = if (isMultiRetailer && isStoreFirst) {
            selectedRegion.clientRegionPrintServices?.filter {
                it.printService?.fulfillmentType == FulfillmentType.PICKUP
            }?.mapNotNull { clientRegionPrintService ->
                clientRegionPrintService.printService?.products
            }?.flatten() ?: emptyList()
        } else {
            selectedRegion.defaultPickupPrintService?.printService?.products ?: emptyList()
        }

        // Delivery products come only from the default delivery service; none is present gives an
        // empty list.
        val deliveryProducts: List<IProduct> =
            selectedRegion.defaultDeliveryPrintService?.printService?.products ?: emptyList()

        val filteredDeliveryProducts: MutableList<IProduct> = mutableListOf()
        // Special handle for Licensing and T-Mobile Products.
        if (selectedCategory.productListFlow == ProductListFlow.LICENSING_PRODUCTS.flow ||
            selectedCategory.productListFlow == ProductListFlow.TMOBILE.flow ||
            selectedCategory.productListFlow == ProductListFlow.ZOMBIE.flow
        ) {
            getProductsFromProductLists(
                deliveryProducts,
                filteredDeliveryProducts
            )
        } else {
            filteredDeliveryProducts.addAll(
                deliveryProducts
                    .filter {
                        // A product is kept when its categoryId is among the category's ids and
                        // its id is not hidden. Example: ids [a, b], hidden [p2]: p1 in a is kept,
                        // p2 in a is dropped, p3 in c is dropped.
                        selectedCategory.categoryIds.contains(it.categoryId)
                    }
                    .filter { !hiddenProductsIds.contains(it.id) }
            )
        }

        val filteredPickupProducts: MutableList<IProduct> = mutableListOf()
        // Special handle for Licensing and T-Mobile Products.
        if (selectedCategory.productListFlow == ProductListFlow.LICENSING_PRODUCTS.flow ||
            selectedCategory.productListFlow == ProductListFlow.TMOBILE.flow ||
            selectedCategory.productListFlow == ProductListFlow.ZOMBIE.flow
        ) {
            getProductsFromProductLists(
                pickupProducts,
                filteredPickupProducts
            )
        } else {
            // Same two filters as for delivery, applied to the pickup products.
            filteredPickupProducts.addAll(
                pickupProducts
                    .filter { selectedCategory.categoryIds.contains(it.categoryId) }
                    .filter { !hiddenProductsIds.contains(it.id) }
            )
        }

        // Both lists are published together in one Loaded state, and either may be empty, for
        // example in a region without a default delivery service.
        _clientLoadingState.value = ClientLoadingState.Loaded(
            deliveryProductList = filteredDeliveryProducts,
            pickupProductList = filteredPickupProducts
        )
    }

    /**
     * Walks the stored lists from the category section, to the child whose key equals the selected
     * item's key, to that child's lists, to each row. Products are appended in walk order. Nothing
     * is added when the lists were never stored or no child key matches.
     */
    private fun getProductsFromProductLists(
        allProducts: List<IProduct>,
        filteredProducts: MutableList<IProduct>
    ) {
        // find the categories by using list keys

        printicularOrder.clientRegionProductLists?.firstOrNull { it.section == CHOOSE_CATEGORY_SECTION }?.productList?.let  { productList ->

            productList.childProductListLists?.firstOrNull {
                it.childProductList?.listKey == _selectedListItem.value?.productListKey
            }?.childProductList?.childProductListLists?.forEach { childProductListList ->

                childProductListList.childProductList?.productListRows?.forEach { productListRow ->

                    val product = productListRow.productListRowProducts?.firstOrNull()?.product

                    // only products of the fetched print services are kept
                    if(product != null && allProducts.any { it.id == product.id }){
                        // A product found in several rows is added once per row.
                        filteredProducts.add(product)
                    }
                }
            }
        }
    }

    /**
     * Reads the login status once from the given account SDK; nothing observes it, so this must be
     * called again after a login change.
     */
    fun updateLoginStatus(sdk: UserAccountSdk) {
        _isLoggedIn.value = sdk.isLoggedIn()
    }

    /**
     * Updates only the screen state; the order's promoId is left as it was.
     */
    fun updatePromoId(promoId: String?) {
        _promoId.value = promoId
    }
}
