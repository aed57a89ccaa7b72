/*
 * Fetches stores near a location for the current order and shows the chosen one. Turns a store's
 * estimated pickup time into a today, tomorrow or dated label. Shows or hides store editing based
 * on the region's user flow. Results reach the screen only through the view attached by subscribe,
 * and every view call is null-safe, so work finishing after unsubscribe updates nothing.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.presenter

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.StoreInfoState
import com.zenvatia.printicularandroid.settings.IPrintServiceSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import java.text.SimpleDateFormat
import java.util.Locale

class StoreInfoPresenter(
    override var sdk: PrinticularSDK,
    override var printicularOrder: PrinticularOrder,
    override var printServiceSettings: IPrintServiceSettings?
) : PlaceOrderNewContract.StoreInfoPresenter {

    companion object {
        /**
         * Pickup times are parsed with this pattern in the default locale; only the output formats
         * use the caller's locale.
         */
        private const val DATE_FORMAT = "yyy-MM-dd HH:mm:ss"
        /**
         * Uses a 12-hour clock with a marker, so 15:30 formats as 03:30 PM in an English locale.
         */
        private const val TIME_FORMAT = "hh:mm a"
    }

    var view: PlaceOrderNewContract.StoreInfoView? = null

    override fun subscribe(view: PlaceOrderNewContract.StoreInfoView) {
        this.view = view
    }

    override fun unsubscribe() {
        this.view = null
    }

    /**
     * The store search runs on the caller's dispatcher, and only the state and view updates switch
     * to Main. Only PrinticularSdkError is caught, so any other failure reaches the caller with
     * the loading view still showing.
     */
    override suspend fun getNearestStore(latitude: Double, longitude: Double, searchingNearest: Boolean, storeId: String?) {
        view?.showStoreLoadingView()
        try {
            val stores = sdk.getV2Stores(
                latitude,
                longitude,
                listOf(printicularOrder.printService),
                printServiceSettings?.retailerIds,
                printicularOrder.v2ProductCodeList
            )
            withContext(Dispatchers.Main) {
                if (stores.isNotNullOrEmpty()) {
                    // Prefer the requested store, otherwise fall back to the first result
                    val selectedStore = stores.firstOrNull { it.id == storeId } ?: stores.first()
                    // The chosen store is kept in the shared StoreInfoState as well as on the
                    // order.
                    StoreInfoState.store = selectedStore
                    printicularOrder.setStore(selectedStore, searchingNearest)
                    view?.setSelectedStoreDetails()
                    view?.showSelectedStoreView()
                    view?.updateMapView()
                } else view?.showNoSelectedStoreView()
            }
        } catch (e: PrinticularSdkError) {
            withContext(Dispatchers.Main) {
                view?.showNoSelectedStoreView()
            }
        }
    }

    override fun parsePickupInformation(
        store: IStore,
        locale: Locale
    ) {
        // A null or blank pickup time leaves the label unchanged.
        store.estimatedPickupTime?.let { pickupTime ->
            if (pickupTime.isBlank()) return

            val dateFormat = SimpleDateFormat(DATE_FORMAT)
            val timeFormat = SimpleDateFormat(TIME_FORMAT, locale)

            try {
                val parsedDate = dateFormat.parse(pickupTime)
                // Both sides are cut to midnight, so only the calendar day decides the case.
                val pickupDate = DateTime(parsedDate).withTimeAtStartOfDay()
                val today = DateTime().withTimeAtStartOfDay()
                val tomorrow = DateTime().withTimeAtStartOfDay().plusDays(1)

                when {
                    // Past times also read as today, so an overdue pickup is never shown with an
                    // old date.
                    pickupDate.isEqual(today) || pickupDate.isBefore(today) -> view?.setPickUpStringAsToday(timeFormat.format(parsedDate))
                    // Anything after tomorrow gets month and day text, so a pickup two days ahead
                    // at 15:30 shows that date plus 03:30 PM.
                    pickupDate == tomorrow -> view?.setPickUpStringAsTomorrow(timeFormat.format(parsedDate))
                    else -> view?.setPickUpStringAsDefault(SimpleDateFormat("MMM dd", locale).format(parsedDate), timeFormat.format(parsedDate))
                }
            } catch (e: Exception) {
                // A pickup time that doesn't match DATE_FORMAT is only logged, and no label is
                // set.
                e.printStackTrace()
            }
        }
    }

    override fun updateEditView() {
        val selectedRegion = printicularOrder.selectedRegion
        // A null region or any flow other than STORE_FIRST shows the edit control.
        if (selectedRegion?.userFlow == UserFlowType.STORE_FIRST) {
            view?.hideEditStoreView()
        } else view?.showEditStoreView()
    }
}
