package com.zenvatia.printicularandroid.screen.storesearch.presenter

import com.galvaren.printicularsdk.model.jsonapi.FulfillmentType
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.printicularandroid.screen.storesearch.StoreSearchContract
import com.zenvatia.printicularandroid.settings.CountryInfo
import com.zenvatia.printicularandroid.util.AddressUtils
import com.zenvatia.printicularandroid.util.GeneralUtils

/**
 * Fills the rows of the store list: a letter per row (the map shows the same order), name and
 * address, distance in the country's unit, pickup time, and badges for the favourite store and
 * for quick (same-day) stores. The row picked on the map is highlighted; a tap selects the store.
 */
class ListPresenter(
    private val stores: List<IStore>,
    private var favouriteStore: IStore?,
    private val storeListener: StoreSearchContract.StoreListener
) : StoreSearchContract.ListPresenter {

    private var highlightedPosition = -1

    override fun getStores(): MutableList<IStore> = stores.toMutableList()

    override fun bindView(holder: StoreSearchContract.StoreSearchViewHolder, position: Int) {
        val store = stores[position]

        holder.setLetterHeaderText(getIndexHeaderString(position))
        holder.showLetterHeader()
        holder.setStoreName(store.name)
        holder.setAddress(store.line1)
        holder.setCityStatePostcode(AddressUtils.getStoreCityStatePostCodeString(store) ?: "")

        setStoreItemViewBadge(store, favouriteStore, holder)
        setStoreItemViewDistance(store, holder)
        setStoreItemViewEta(getPickUpTimeString(store, holder), holder)

        if (position == highlightedPosition) {
            holder.setLinearLayoutBackgroundColor(HIGHLIGHT_COLOR)
        } else {
            holder.clearLinearLayoutBackground()
        }
        if (position == stores.size - 1) holder.hideDivider() else holder.showDivider()
        holder.showArrow()

        holder.setLinearLayoutTag(position)
        holder.setLinearLayoutClickListener { storeListener.storeSelected(position) }
    }

    override fun setStoreItemViewBadge(storeModel: IStore, favouriteStore: IStore?, holder: StoreSearchContract.StoreSearchViewHolder) {
        if (favouriteStore != null && favouriteStore.id == storeModel.id) holder.showFavouriteBadge() else holder.hideFavouriteBadge()
        if (storeModel.fulfillmentType == FulfillmentType.QUICK) holder.showOneHourBadge() else holder.hideOneHourBadge()
    }

    /**
     * The SDK gives distances in miles; kilometre countries see them converted.
     */
    override fun setStoreItemViewDistance(storeModel: IStore, holder: StoreSearchContract.StoreSearchViewHolder) {
        val miles = storeModel.distance ?: return
        if (holder.getDistanceUnit() == CountryInfo.DistanceUnit.KILOMETERS) {
            holder.setDistanceFormat(holder.getDistanceInKm(), String.format(holder.currentLocale, "%.1f", GeneralUtils.mileToKm(miles)))
        } else {
            holder.setDistanceFormat(holder.getDistanceInMile(), String.format(holder.currentLocale, "%.1f", miles))
        }
    }

    override fun setStoreItemViewEta(pickUpString: String, holder: StoreSearchContract.StoreSearchViewHolder) {
        if (pickUpString.isBlank()) {
            holder.hidePickUpEstimatedArrival()
        } else {
            holder.setPickUpEstimatedArrivalText(pickUpString)
            holder.showPickUpEstimatedArrival()
        }
    }

    override fun getFavouriteStore(): IStore? = favouriteStore

    override fun getItemCount(): Int = stores.size

    /**
     * Highlights the row of the store with this address (the marker's snippet) and returns its
     * position, 0 when no store has it.
     */
    override fun highlightSelectedMarkerStore(storeAddress: String): Int {
        val index = stores.indexOfFirst { it.line1 == storeAddress }
        highlightedPosition = index
        return if (index < 0) 0 else index
    }

    /**
     * "A" for the first row, "Z" for the 26th, then "AA", "AB", ...
     */
    override fun getIndexHeaderString(position: Int): String {
        var index = position
        val header = StringBuilder()
        do {
            header.insert(0, 'A' + index % 26)
            index = index / 26 - 1
        } while (index >= 0)
        return header.toString()
    }

    override fun getStoreListener(): StoreSearchContract.StoreListener = storeListener

    /**
     * The store's pickup time when it has one, otherwise the general message for quick or slow
     * stores.
     */
    override fun getPickUpTimeString(storeModel: IStore, holder: StoreSearchContract.StoreSearchViewHolder): String {
        val parsed = holder.getPickupParseString(storeModel)
        return when {
            parsed.isNotBlank() -> parsed
            storeModel.fulfillmentType == FulfillmentType.QUICK -> holder.getQuickPickUpMessage()
            else -> holder.getSlowPickUpMessage()
        }
    }

    override fun setFavouriteStore(favoriteStore: IStore?) {
        favouriteStore = favoriteStore
    }

    companion object {
        private const val HIGHLIGHT_COLOR = 0xFFE3F2FD.toInt()
    }
}
