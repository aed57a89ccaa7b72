/*
 * Holds the Compose state for a category-picking screen: a login flag, the categories for the
 * current country, the chosen category, a loading state, filtered delivery and pickup product
 * lists, and a pending navigation destination. loadData seeds the state, setSelectedCategory
 * records the choice, and fetchProducts then produces the product lists. If a client and region
 * are already stored on the shared PrinticularOrder, products are filtered at once; otherwise a
 * client is fetched from the SDK, saved with its default region on the order, and filtering
 * follows. Because the order object is shared and written here, later fetches can reuse the stored
 * client.
 */
package com.zenvatia.printicularandroid.screen.choosecategory.viewmodel

import android.content.Context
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
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.CategoryRepository
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.choosecategory.model.ChooseCategoryDestination
import com.zenvatia.printicularandroid.screen.choosecategory.model.ChooseCategoryUIState
import com.zenvatia.printicularandroid.screen.choosecategory.model.LoadingState
import com.zenvatia.printicularandroid.settings.CountryInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the ChooseCategory screen
 */
class ChooseCategoryViewModel(
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker,
) : ViewModel() {

    /**
     * Only updateLoginStatus writes this; the UI reads it through the read-only isLoggedIn.
     */
    private val _isLoggedIn = mutableStateOf(false)
    val isLoggedIn: State<Boolean> = _isLoggedIn

    /**
     * The value is read once per call from a UserAccountSdk built on a private SharedPreferences
     * file, so the flag only changes when this is called again.
     */
    fun updateLoginStatus(context: Context) {
        val sharePrefs = context.getSharedPreferences(
            "com.galvaren.photoprintsplus",
            Context.MODE_PRIVATE
        )
        val userAccountSdk = UserAccountSdk.getInstance(sharePrefs)
        _isLoggedIn.value = userAccountSdk.isLoggedIn
    }

    /**
     * Stays at the default ChooseCategoryUIState until loadData replaces it.
     */
    private val _uiState = mutableStateOf(ChooseCategoryUIState())
    val uiState: State<ChooseCategoryUIState> = _uiState


    /**
     * Resets the state with the categories for the current country
     */
    fun loadData(context: Context) {
        val currentCountry = context.getCurrentCountry()
        val categories = CategoryRepository.getCategories(currentCountry)
        // Builds a fresh state, so any earlier selection, products, loading state and navigation
        // event are dropped.
        _uiState.value = ChooseCategoryUIState(categories = categories)
    }

    fun setSelectedCategory(selectedCategory: CategoryListItem) {
        // copy keeps the products and loading state and changes only the selection.
        _uiState.value = _uiState.value.copy(selectedCategory = selectedCategory)
    }

    /**
     * Fetch Products
     * Loads the client first when no client, region or category is available yet
     */
    fun fetchProducts(
        countryInfo: CountryInfo,
        hiddenProductsIds: List<String>,
        destination: ChooseCategoryDestination?
    ) {
        val existingClient = printicularOrder.client
        val selectedRegion = printicularOrder.selectedRegion
        val selectedCategory = _uiState.value.selectedCategory

        // All three values must be present for the fast path. For example, with a stored client
        // and region but no selected category, getClient runs and a new client is requested.
        if (existingClient != null
            && selectedRegion != null
            && selectedCategory != null
        ) {
            loadProductsForCategory(
                selectedCategory,
                selectedRegion,
                hiddenProductsIds,
                destination
            )
            return
        }

        getClient(countryInfo, selectedCategory, hiddenProductsIds, destination)
    }

    fun loadProductsForCategory(
        selectedCategory: CategoryListItem,
        selectedRegion: IClientRegion?,
        hiddenProductsIds: List<String>,
        destination: ChooseCategoryDestination?
    ) {
        // A null region ends in ERROR. This happens when no region was stored or the client
        // request failed, and the products and navigation event are left as they were.
        if (selectedRegion == null) {
            _uiState.value = _uiState.value.copy(loadingState = LoadingState.ERROR)
            return
        }
        // A missing service or product list becomes an empty list, so a region offering only
        // delivery or only pickup still reaches LOADED.
        val standardProducts = selectedRegion.defaultDeliveryPrintService?.printService?.products
            ?: emptyList()
        val pickupProducts = selectedRegion.defaultPickupPrintService?.printService?.products
            ?: emptyList()

        // A product is kept only if its categoryId is one of the category's ids and its id is not
        // hidden. For example, with categoryIds [a, b], hidden [p2] and products p1(a), p2(a),
        // p3(c), only p1 remains.
        val filteredStandardProducts = standardProducts
            .filter {
                selectedCategory.categoryIds.contains(it.categoryId)
            }
            .filter {
                !hiddenProductsIds.contains(it.id)
            }

        val filteredPickupProducts = pickupProducts
            .filter {
                selectedCategory.categoryIds.contains(it.categoryId)
            }
            .filter {
                !hiddenProductsIds.contains(it.id)
            }

        // Setting onNavigationEvent tells the UI where to go once loading is done; a null
        // destination means no navigation.
        _uiState.value = _uiState.value.copy(
            selectedCategory = selectedCategory,
            loadingState = LoadingState.LOADED,
            standardProducts = filteredStandardProducts,
            pickupProducts = filteredPickupProducts,
            onNavigationEvent = destination
        )
    }

    private fun getClient(
        countryInfo: CountryInfo,
        selectedCategory: CategoryListItem?,
        hiddenProductsIds: List<String>,
        destination: ChooseCategoryDestination?,
    ) {
        // LOADING is set before the coroutine starts, so the UI shows progress right away.
        _uiState.value = _uiState.value.copy(loadingState = LoadingState.LOADING)
        viewModelScope.launch {
            try {
                val client = sdk.getClientByCountry(
                    countryInfo.slug,
                    countryInfo.countryCode,
                    "null,template-card,photo-book,photo-book-client-supplied-cover,photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform"
                )
                withContext(Dispatchers.Main) {
                    // Saving the client and its default region on the shared order lets the next
                    // fetchProducts take the fast path. A null client leaves the region null as
                    // well.
                    printicularOrder.client = client
                    val selectedRegion = client?.defaultRegion
                    printicularOrder.selectedRegion = selectedRegion

                    // Without a category, success only marks LOADED and passes the destination,
                    // leaving the product lists untouched.
                    if (selectedCategory == null) {
                        _uiState.value = _uiState.value.copy(
                            loadingState = LoadingState.LOADED,
                            onNavigationEvent = destination
                        )
                    } else loadProductsForCategory(
                        selectedCategory,
                        selectedRegion,
                        hiddenProductsIds,
                        destination
                    )
                }
            } catch (e: PrinticularSdkError) {
                withContext(Dispatchers.Main) {
                    // The SDK error code and message are logged; a missing message is logged as
                    // "Unknown error".
                    tracker.logError(
                        "get_client_call_failed",
                        e.message ?: "Unknown error",
                        null,
                        e.code,
                        e.message
                    )
                    // Both branches end in ERROR: directly when there is no category, or through
                    // loadProductsForCategory with a null region. On failure the order is not
                    // changed, so any client stored earlier is kept.
                    if (selectedCategory == null) {
                        _uiState.value = _uiState.value.copy(
                            loadingState = LoadingState.ERROR,
                        )
                    } else loadProductsForCategory(
                        selectedCategory,
                        null,
                        hiddenProductsIds,
                        destination
                    )
                }
            }
        }
    }


    /**
     * Factory for creating the ViewModel with dependencies
     */
    companion object Factory {
        /**
         * Returns a factory whose initializer builds the view model from the three given
         * dependencies.
         */
        fun provideFactory(
            sdk: PrinticularSDK,
            printicularOrder: PrinticularOrder,
            tracker: AnalyticsTracker,
        ): ViewModelProvider.Factory {
            return viewModelFactory {
                initializer {
                    ChooseCategoryViewModel(sdk, printicularOrder, tracker)
                }
            }
        }
    }
}
