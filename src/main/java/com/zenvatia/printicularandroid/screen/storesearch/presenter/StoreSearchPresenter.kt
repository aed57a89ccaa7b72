/*
 * Turns a typed keyword or a device location into a filtered, reordered list of nearby stores,
 * then records the store the user picks on the order. A keyword search goes through the geocoder's
 * Single to get a Location, then launches a coroutine that calls the suspend search, which picks
 * the store-only or the store-and-products path. Both paths call the SDK and switch to
 * Dispatchers.Main before touching the view. handleStoreSearchSuccess fills the shared stores
 * list, which storeSelected and handleWindowClick index into, so a successful search must come
 * before any selection.
 */
package com.zenvatia.printicularandroid.screen.storesearch.presenter

import android.location.Location
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.FulfillmentType
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.printicularandroid.BuildConfig
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.BaseCoroutine
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.storesearch.StoreSearchContract
import com.zenvatia.printicularandroid.screen.storesearch.model.GeocoderNotAvailableException
import com.zenvatia.printicularandroid.screen.storesearch.model.NoResultFromGeocoderException
import com.zenvatia.printicularandroid.screen.storesearch.model.SearchType
import com.zenvatia.printicularandroid.settings.AppSettings
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.PromoUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class StoreSearchPresenter constructor(
    override val printicularOrder: PrinticularOrder,
    override val printicularSdk: PrinticularSDK,
    override val promoUtils: PromoUtils,
    override val compositeDisposable: CompositeDisposable,
    override val tracker : AnalyticsTracker,
    override val geoCoderServices: StoreSearchContract.GeocoderServices
) : StoreSearchContract.Presenter, BaseCoroutine {

    /**
     * Set between subscribe and unsubscribe; every view call is null-safe, so results that arrive
     * after unsubscribe update nothing on screen.
     */
    private var view: StoreSearchContract.View? = null
    /**
     * Reading this before the first handleStoreSearchSuccess throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stores: MutableList<IStore>
    /**
     * Read by handleStoreSearchSuccess to choose the empty-result snackbar.
     */
    lateinit var searchType: SearchType

    companion object {
        /**
         * Largest store.distance a print service "7" store may have and still be moved to the top
         * by sortStores.
         */
        const val DISTANCE = 2.0
        /**
         * Caps how many stores sortStores moves to the front.
         */
        const val PREPENDEDSTORES_SIZE = 3
        const val SEARCH_TIMEOUT = 30000L
    }


    override fun subscribe(view: StoreSearchContract.View) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    override fun search(keyword: String, selectedCategory: CategoryListItem?) {
        searchType = SearchType.textSearch

        // Takes the postal-code path only when the geocoder recognises the keyword as a postal
        // code and the app setting allows it.
        val searchPostalCode =
            geoCoderServices.isPostalCode(keyword) && AppSettings.isPostalCodeSearchEnabled

        val searchKeyWord = if (searchPostalCode) {
            geoCoderServices.getPostalCodeSearchKeywordWithCountryCode(keyword)
        } else {
            geoCoderServices.getSearchKeywordWithCountryCode(keyword)
        }

        // The same flag goes to the geocoder so it treats the keyword the same way it was built.
        geoCoderServices.search(
            searchKeyWord,
            searchPostalCode
        )
        .subscribe(object : SingleObserver<Location> {
            override fun onSuccess(location: Location) {
                // The suspend search cannot run inside the Rx callback, so it runs in a coroutine
                // from this presenter's scope.
                launch {
                    search(location, selectedCategory)
                }
            }

            override fun onSubscribe(d: Disposable) {
                // Registering the disposable lets the shared CompositeDisposable cancel a pending
                // geocoder lookup.
                compositeDisposable.add(d)
            }

            // The two geocoder exceptions get localised snackbar text and an analytics entry
            // carrying the searched keyword. Any other error shows its raw message, which may be
            // null, in a dialog.
            override fun onError(e: Throwable) {
                e.printStackTrace()

                val errorMessage: String? = e.message
                var snackbarErrorMessage: String? = null

                when (e) {
                    is NoResultFromGeocoderException -> {
                        snackbarErrorMessage = geoCoderServices.getString(R.string.error_searching_text)
                        tracker.logError(
                            "no_result_from_geocoder",
                            searchKeyWord,
                            null,
                            null,
                            null
                        )
                    }
                    is GeocoderNotAvailableException -> {
                        snackbarErrorMessage = geoCoderServices.getString(R.string.error_searching_text_not_available)
                        tracker.logError(
                            "geocoder_not_available",
                            searchKeyWord,
                            null,
                            null,
                            null
                        )
                    }
                    else -> {}
                }

                // On every error the timeout callback is removed and the progress dialog closed
                // before a message is shown.
                view?.apply {
                    timeoutHandlerRemoveCallback()
                    dismissStoreSearchDialog()
                    if (snackbarErrorMessage != null) {
                        showSnackBarForErrorMessage(snackbarErrorMessage)
                    } else {
                        showErrorDialog(errorMessage)
                    }
                    suggestTextSearch()
                }
            }
        })
    }

    override suspend fun search(location: Location, selectedCategory: CategoryListItem?) {
        // The geocoder services decide whether the store list is filtered by the order's products
        // on the server or locally.
        if (geoCoderServices.shouldSearchStoreOnly()) {
            searchStoreOnly(location, selectedCategory)
        } else {
            searchStoreAndProducts(location, selectedCategory)
        }
    }

    /**
     * Asks the SDK for stores that already match the order's print service and product codes, so
     * no local product filtering follows (false).
     */
    override suspend fun searchStoreOnly(location: Location, selectedCategory: CategoryListItem?) {
        withContext(Dispatchers.Main) {
            view?.showStoreSearchDialog()
        }

        try {
            val storeList = printicularSdk.getV2Stores(
                location.latitude,
                location.longitude,
                printicularOrder.printService,
                geoCoderServices.getRetailerIds(),
                printicularOrder.v2ProductCodeList
            )

            withContext(Dispatchers.Main) {
                handleStoreSearchSuccess(
                    storeList,
                    false,
                    selectedCategory,
                    location
                )
            }
        } catch(printicularSdkError: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                handleStoreSearchFailed(printicularSdkError)
            }
        }
    }

    /**
     * Queries every valid pickup print service with an empty product list, then passes true so
     * handleStoreSearchSuccess drops stores with no valid product.
     */
    override suspend fun searchStoreAndProducts(location: Location, selectedCategory: CategoryListItem?) {
        withContext(Dispatchers.Main) {
            view?.showStoreSearchDialog()
        }

        try {
            val storeList = printicularSdk.getV2Stores(
                location.latitude,
                location.longitude,
                getValidPickupPrintServices(),
                geoCoderServices.getRetailerIds(),
                listOf()
            )

            withContext(Dispatchers.Main) {
                handleStoreSearchSuccess(
                    storeList,
                    true,
                    selectedCategory,
                    location
                )
            }
        } catch(printicularSdkError: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                handleStoreSearchFailed(printicularSdkError)
            }
        }
    }

    /**
     * When the order-level shouldEnableContent check fails, all available pickup services are
     * returned unfiltered. Otherwise only the services that pass the per-service check are kept,
     * in their original order; for example, with A, B and C where B fails, the result is [A, C].
     */
    override fun getValidPickupPrintServices(): List<IPrintService> {
        val pickupPrintServices = geoCoderServices.getAvailablePickupPrintServices(printicularOrder)
        val validPickupPrintServices = mutableListOf<IPrintService>()

        if (geoCoderServices.shouldEnableContent(
                promoUtils,
                printicularOrder
            )) {
            for (pickupPrintService in pickupPrintServices) {
                if (geoCoderServices.shouldEnableContent(
                        promoUtils,
                        printicularOrder,
                        pickupPrintService
                    )) {
                    validPickupPrintServices.add(pickupPrintService)
                }
            }

            return validPickupPrintServices
        }

        return pickupPrintServices
    }

    /**
     * Builds the displayed list in this order: product filter, category filter, CVS reordering,
     * then the view update.
     */
    override fun handleStoreSearchSuccess(
        storeList: List<IStore>,
        removeStoresWithoutValidProducts: Boolean,
        selectedCategory: CategoryListItem?,
        location: Location
    ) {
        view?.timeoutHandlerRemoveCallback()

        view?.dismissStoreSearchDialog()

        // Filtering with a null category keeps any store that has at least one available product.
        stores = if (removeStoresWithoutValidProducts) {
            filterStoresForProduct(
                storeList.toMutableList(),
                null
            ).toMutableList()
        } else {
            storeList.toMutableList()
        }

        // A second pass narrows the list to products in the chosen category.
        if (selectedCategory != null) {
            stores = filterStoresForProduct(
                stores,
                selectedCategory
            ).toMutableList()
        }

        sortStores()

        view?.updateStoreAfterSearch(stores)

        // On an empty result the search coordinates are logged. The snackbar and text-search
        // suggestion appear only when searchType is one of the two known values.
        if (stores.isEmpty()) {
            val coordinates = String.format("%f,%f", location.latitude, location.longitude)
            tracker.logError(
                    "failed_to_find_stores",
                    coordinates,
                    null,
                    null,
                    null
            )

            view?.apply {
                if (searchType == SearchType.locationSearch) {
                    showSnackBarNotFindingStoreForLocationSearch()
                    suggestTextSearch()
                } else if (searchType == SearchType.textSearch) {
                    showSnackBarNotFindingStoreForTextSearch()
                    suggestTextSearch()
                }
            }
        }
    }

    override fun handleStoreSearchFailed(printicularSdkError: PrinticularSdkError) {
        // Everything here, including the Timber and analytics logging, sits inside view?.apply, so
        // nothing is logged when no view is attached.
        view?.apply {
            timeoutHandlerRemoveCallback()

            dismissStoreSearchDialog()
            showSnackBarForErrorSearching()
            
            Timber.e(printicularSdkError.msg)
            tracker.logError(
                    "failed_to_search_stores",
                    null,
                    null,
                    printicularSdkError.code,
                    printicularSdkError.msg
            )
        }
    }

    /**
     * Does nothing unless the build flag is on. Otherwise it moves up to PREPENDEDSTORES_SIZE
     * print service "7" stores within DISTANCE to the front.
     */
    override fun sortStores() {
        if (!BuildConfig.ENABLE_CVS_LIFTING) {
            return
        }

        // pre-pending up to 3 nearby stores of print service "7".
        val prependedStores = mutableListOf<IStore>()

        for (store in stores) {
            val printService = store.printService

            // A null distance counts as 0.0, so it qualifies. Example: [a(7, 1.0), b(3, 0.5), c(7,
            // 2.5), d(7, null)] gives prepended [a, d], and stores becomes [a, d, b, c].
            if (printService?.id == "7" &&
                (store.distance?: 0.0) <= DISTANCE &&
                prependedStores.size < PREPENDEDSTORES_SIZE
            ) {
                prependedStores.add(store)
            }
        }

        // Removing and then reinserting at index 0 keeps the original relative order both of the
        // moved stores and of the rest.
        stores.removeAll(prependedStores)
        stores.addAll(
            0,
            prependedStores
        )
    }

    /**
     * Keeps a store only if its print service is among the order's available pickup services and
     * at least one of its products is in the category (any category when none is given) and is
     * reported available. Input order is kept.
     */
    override fun filterStoresForProduct(storeList: List<IStore>, selectedCategory: CategoryListItem?): List<IStore> {
        val filteredStores = mutableListOf<IStore>()

        for (tempStore in storeList) {
            val pickupPrintServices = geoCoderServices.getAvailablePickupPrintServices(printicularOrder)
            // A null print service id becomes 0; the id string must parse as an Int. The store is
            // skipped when no matching pickup service is found.
            val printService = PrintServiceUtils.getPrintServiceById(
                pickupPrintServices,
                tempStore.printService?.id?.toInt() ?: 0
            ) ?: continue
            // Uses the store's own product list when present, otherwise derives one from the print
            // service.
            val allStoreProducts = tempStore.products ?:
                PrintServiceUtils.getAvailableStoreProducts(printService, tempStore)

            if (allStoreProducts.isEmpty()) {
                continue
            }

            for (storeProduct in allStoreProducts) {
                // With no category or no category ids, every product counts as matching.
                val contains = selectedCategory?.categoryIds?.contains(storeProduct.categoryId) ?: true
                if (!contains ||
                    geoCoderServices.checkAvailableProducts(
                        printService,
                        storeProduct,
                            tempStore
                    ) != true) {
                    continue
                }

                filteredStores.add(tempStore)

                // Stopping at the first valid product adds each store at most once.
                break
            }
        }

        return filteredStores
    }

    override fun storeSelected(position: Int) {
        // Index 0 refers to the list after sortStores, so "nearest" means first displayed, which
        // may be a store that was moved up.
        val isNearestStore = position == 0
        checkStoreFulfilment(
            stores[position],
            isNearestStore
        )
    }

    override fun checkStoreFulfilment(store: IStore, isNearest: Boolean) {
        // SLOW-fulfilment stores are not committed here; the view is asked to show a dialog for
        // the store instead.
        if (store.fulfillmentType == FulfillmentType.SLOW) {
            view?.showMaterialDialog(
                store,
                isNearest
            )
            return
        }

        commitStoreSelection(
            store,
            isNearest
        )
    }

    /**
     * Saves the favourite, sets the store on the order, sets the target print service and then the
     * retailer currency, all before logging and navigating to the next screen.
     */
    override fun commitStoreSelection(store: IStore, isNearest: Boolean) {
        geoCoderServices.saveStoreAsFavour(store)
        printicularOrder.setStore(
            store,
            isNearest
        )

        geoCoderServices.setTargetPrintService(
            printicularOrder,
            store
        )

        PrintServiceUtils.setRetailerCurrency(printicularOrder)

        logStoreClicked(store)

        view?.goToNextScreen()
    }

    override fun logStoreClicked(store: IStore) {
        tracker.logEvent(
            AnalyticsInterface.Category.USER_INTERACTION,
            AnalyticsInterface.SubCategory.NAVIGATION,
            "select_store",
            store.name,
            null
        )
    }

    override fun handleWindowClick(address: String?) {
        // Matches on line1 equal to the given address, so with duplicate addresses the first store
        // wins, and a null address matches a store whose line1 is null.
        val selectedStore = stores.firstOrNull { it.line1 == address }
        if (selectedStore == null) {
            return
        }

        // indexOf uses equals, so it returns the first store equal to the match, which is then
        // selected by position.
        val selectedIndex = stores.indexOf(selectedStore)
        storeSelected(selectedIndex)
    }

}
