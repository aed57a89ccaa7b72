/*
 * Defines the contract for the order detail screen in a model-view-presenter split. The Presenter
 * receives its View through subscribe and lets go of it through unsubscribe. In between, it loads
 * an order, its images and its store, then reports back through the View's display, show/hide and
 * navigation callbacks. Three smaller interfaces describe the row views that list adapters fill in
 * for line items, thumbnails and per-product image grids. Only declarations live here, so no
 * behaviour or call order is enforced by this code.
 */
package com.zenvatia.printicularandroid.screen.orderdetails

import android.location.Address
import android.location.Geocoder
import com.galvaren.printicularsdk.model.jsonapi.V2Address
import com.galvaren.printicularsdk.model.jsonapi.V2Image
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.galvaren.printicularsdk.model.jsonapi.V2Store
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.zenvatia.printicularandroid.core.BaseView
import com.zenvatia.printicularandroid.model.PrinticularOrder

interface OrderDetailContract {

    /**
     * Callbacks the presenter uses to drive the screen. Several sections come as show/hide pairs,
     * so the presenter sets each one's visibility explicitly rather than toggling it.
     */
    interface View : BaseView {
        fun displayFaqLinkAndSupportEmail(printServiceId: String, orderId: String, orderSucceeded: Boolean)
        fun displayOrderInfo(singleOrder: V2Order)
        fun displayOrderImages(lineItems: List<V2LineItem>)
        fun displayPickupInformation(address: V2Address, store: V2Store)
        fun displayMapLocation(store: V2Store, address: V2Address)
        fun displayDeliveryInformation(address: V2Address, order: V2Order)
        fun goToPlaceOrderScreen()
        fun goToMaintenanceScreen(errorTitle: String, errorMessage: String)
        fun revertToLoginScreen(errorMessage: String)
        fun reorder()
        fun showFailedStatus()
        fun showPickUpStatus()
        fun showDeliveryStatus()
        fun showOrderInProgressStatus()
        fun showReOrderButton()
        fun hideReOrderButton()
        fun showOrderData()
        fun showPickUpAddress()
        fun hidePickUpAddress()
        fun showDeliveryAddress()
        fun hideDeliveryAddress()
        fun showContactSupport()
        fun hideContactSupport()
        fun showNoItemsReorderableWarning()
        /**
         * The flag tells the view whether confirming the warning should go on to open the payment
         * configuration sheet.
         */
        fun showRemovedLineItemsWarning(showPaymentConfigDialogOnConfirm: Boolean, lineItems: List<V2LineItem>)
        fun showPaymentConfigBottomSheet()
        fun showServiceFeeInformation()
        fun hideServiceFeeInformation()
        fun setServiceFeeInformation(serviceFee: Double, inStorePayment: Double, currency: String)
        fun setOrderStatusText(stringRes: Int)
    }

    /**
     * The suspend members must be called from a coroutine; the others are ordinary calls.
     */
    interface Presenter {
        fun subscribe(view: View)
        fun unsubscribe()
        fun getOrderDetails(id: String, printServices: List<IPrintService>)
        suspend fun getOrderImages(id: String, countryCode: String)
        suspend fun validateStore(v2Order: V2Order, v2Store: V2Store)
        fun removeReOrderDetailsFromPrinticularOrder(printicularOrder: PrinticularOrder)
        fun reorder(id: String, printicularOrder: PrinticularOrder)
        /**
         * The result is nullable, so callers must handle the case where no location comes back for
         * the address.
         */
        suspend fun getLocationsFromAddress(geocoder: Geocoder, address: V2Address): Address?
        fun showHideReOrderButton(order: V2Order, currentCountryCode: String)
    }

    /**
     * Row-level views that adapters fill in; they receive already formatted strings and numbers
     * rather than SDK models.
     */
    interface LineItemListView {
        fun setName(name: String?, quantity: String?)
        fun setPrice(price: Double, currencySymbol: String)
        fun setQuantity(quantity: String)
    }

    interface ThumbnailListView {
        fun setThumbnail(url: String)
        fun setOnClick(onClickListener: android.view.View.OnClickListener)
    }

    interface ProductThumbnailListView {
        fun setGridAdapter(images: List<V2Image>)
        fun setProductName(name: String, quantity: String)
        fun showUnavailable()
        fun hideUnavailable()
    }
}
