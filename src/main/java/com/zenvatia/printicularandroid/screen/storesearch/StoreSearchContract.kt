/*
 * Declares the contracts between the store-search screen's view, presenters, list rows and
 * geocoding helpers, and holds no implementation of its own. The presenter receives its View
 * through subscribe and has a matching unsubscribe; the list presenter fills each
 * StoreSearchViewHolder row through its setters and show/hide pairs. Geocoding is exposed as
 * RxJava Singles of Location, while the location-based store searches are suspend functions, so
 * callers bridge both styles. GeocodingHelperBase implements GeoCoderHelper.
 */
package com.zenvatia.printicularandroid.screen.storesearch

import android.location.Location
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.core.BaseView
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.settings.CountryInfo
import com.zenvatia.printicularandroid.util.PromoUtils
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

interface StoreSearchContract {
    interface View : BaseView {
        fun initPresenter()
        fun initView()
        fun textSearch(): Boolean
        fun timeoutHandlerRemoveCallback()
        fun timeoutDelayed()
        val timeoutSearchRunnable: Runnable
        fun goToNextScreen()
        fun showStoreSearchDialog()
        fun suggestTextSearch()
        fun updateStoreAfterSearch(storesList: List<IStore>)
        /**
         * Takes the same store and isNearest pair as the presenter's checkStoreFulfilment and
         * commitStoreSelection.
         */
        fun showMaterialDialog(store: IStore, isNearest: Boolean)
        fun goToChooseProductForCategoryActivity()
        fun goToChooseSizeActivity()
        fun getAnalyticsName(): String
        fun dismissStoreSearchDialog()
        fun showErrorDialog(errorMsg: String?)
        fun showSnackBarForErrorMessage(errorMsg: String?)
        fun showSnackBarForErrorSearching()
        fun showSnackBarNotFindingStoreForLocationSearch()
        fun showSnackBarNotFindingStoreForTextSearch()
    }

    interface Presenter {
        fun subscribe(view: View)

        fun unsubscribe()

        /**
         * The three location searches are suspend functions that share the same arguments; the
         * category is nullable, so implementations must accept a search with no category.
         */
        suspend fun search(loc: Location, selectedCategory: CategoryListItem?)

        suspend fun searchStoreOnly(loc: Location, selectedCategory: CategoryListItem?)

        suspend fun searchStoreAndProducts(loc: Location, selectedCategory: CategoryListItem?)

        /**
         * The keyword overload is not suspend and returns Unit, so any outcome has to arrive
         * through presenter state or View callbacks rather than a return value.
         */
        fun search(keyword: String, selectedCategory: CategoryListItem?)
        val geoCoderServices: GeocoderServices
        val promoUtils: PromoUtils
        val printicularOrder: PrinticularOrder
        val printicularSdk: PrinticularSDK
        /**
         * Exposed so Rx subscriptions, such as the Single<Location> from geoCoderServices, can be
         * collected in one place for disposal.
         */
        val compositeDisposable: CompositeDisposable
        fun getValidPickupPrintServices(): List<IPrintService>
        val tracker: AnalyticsTracker

        /**
         * Check store fulfilment when user click on a selected store and notify user if necessary
         */
        fun checkStoreFulfilment(store: IStore, isNearest: Boolean)
        fun commitStoreSelection(store: IStore, isNearest: Boolean)
        /**
         * Takes and returns a read-only List, so the filtered stores come back as a separate value
         * rather than by editing the input.
         */
        fun filterStoresForProduct(returnedStoreList: List<IStore>, selectedCategory: CategoryListItem?): List<IStore>
        fun storeSelected(position: Int)
        /**
         * The flag decides whether stores lacking valid products are dropped.
         */
        fun handleStoreSearchSuccess(returnedStoreList: List<IStore>, removeStoresWithoutValidProducts: Boolean, selectedCategory: CategoryListItem?, location: Location)
        fun handleStoreSearchFailed(printicularSdkError: PrinticularSdkError)
        /**
         * The snippet is nullable, so a marker without one must be handled.
         */
        fun handleWindowClick(markerSnippet: String?)
        fun logStoreClicked(storeModel: IStore)
        fun sortStores()
    }

    interface ListPresenter {
        /**
         * Returns a MutableList, unlike the read-only lists used elsewhere in this contract.
         */
        fun getStores(): MutableList<IStore>
        fun bindView(holder: StoreSearchViewHolder, position: Int)
        /**
         * favouriteStore is nullable, matching getFavouriteStore and setFavouriteStore, so having
         * no favourite is a valid state when deciding the badge.
         */
        fun setStoreItemViewBadge(storeModel: IStore, favouriteStore: IStore?, holder: StoreSearchViewHolder)
        fun setStoreItemViewDistance(storeModel: IStore, holder: StoreSearchViewHolder)
        fun setStoreItemViewEta(pickUpString: String, holder: StoreSearchViewHolder)
        fun getFavouriteStore(): IStore?
        fun getItemCount(): Int
        /**
         * The address string is the only key it takes, so stores that share an address cannot be
         * told apart through this signature.
         */
        fun highlightSelectedMarkerStore(storeAddress: String): Int
        fun getIndexHeaderString(position: Int): String
        fun getStoreListener(): StoreListener
        fun getPickUpTimeString(storeModel: IStore, holder: StoreSearchViewHolder): String
        fun setFavouriteStore(favoriteStore: IStore?)
    }

    /**
     * Interface for store presenter specific method
     */
    interface StoreListener {
        fun storeSelected(position: Int)
    }

    /**
     * The list presenter reads the locale, distance unit and ready-made strings from a row and
     * writes back text, colour, click listener, tag and visibility.
     */
    interface StoreSearchViewHolder {
        val currentLocale: Locale
        fun getDistanceInKm(): String
        fun getDistanceInMile(): String
        fun getQuickPickUpMessage(): String
        fun getSlowPickUpMessage(): String
        fun getDistanceUnit(): CountryInfo.DistanceUnit
        fun showArrow()
        fun hideArrow()
        fun showPickUpEstimatedArrival()
        fun hidePickUpEstimatedArrival()
        fun setPickUpEstimatedArrivalText(parseTime: String)
        fun showFavouriteBadge()
        fun hideFavouriteBadge()
        fun showOneHourBadge()
        fun hideOneHourBadge()
        fun getPickupParseString(storeModel: IStore): String
        fun setStoreName(storeName: String?)
        fun setAddress(address: String?)
        fun setCityStatePostcode(cityStatePostcode: String)
        fun setLinearLayoutBackgroundColor(color: Int)
        fun setDistanceFormat(distanceText: String, distanceDouble: String)
        fun setLinearLayoutClickListener(onClickListener: android.view.View.OnClickListener)
        fun setLetterHeaderText(letterHeaderText: String)
        /**
         * The tag is an Int position, the same kind of value that storeSelected(position) takes.
         */
        fun setLinearLayoutTag(position: Int)
        fun clearLinearLayoutBackground()
        fun showDivider()
        fun hideDivider()
        fun showLetterHeader()
        fun hideLetterHeader()
    }

    interface GeocoderServices {
        fun shouldSearchStoreOnly(): Boolean
        fun isPostalCode(keyword: String): Boolean
        /**
         * Returns Boolean?, so callers must treat null separately from false.
         */
        fun checkAvailableProducts(printService: IPrintService, product: IProduct, store: IStore): Boolean?
        fun shouldEnableContent(promoUtils: PromoUtils, printicularOrder: PrinticularOrder, printService: IPrintService? = null): Boolean
        fun setTargetPrintService(printicularOrder: PrinticularOrder, store: IStore)
        fun getAvailablePickupPrintServices(printicularOrder: PrinticularOrder): List<IPrintService>
        fun saveStoreAsFavour(storeModel: IStore)
        fun getRetailerIds(): String?
        fun search(keyword: String, isPostalCode: Boolean): Single<Location>
        fun getSearchKeywordWithCountryCode(keyword: String): String
        fun getPostalCodeSearchKeywordWithCountryCode(keyword: String): String
        fun getString(stringId: Int): String
    }

    /**
     * Each Single emits one Location or fails, for example with NoResultFromGeocoderException when
     * nothing matches.
     */
    interface GeoCoderHelper {
        fun searchAddress(keyword: String): Single<Location>
        fun searchPostalCode(keyword: String): Single<Location>
    }
}
