/*
 * Implements the row view that ListPresenter drives on every bind. Each setter writes into one
 * view of the item binding, and the getters read strings, the locale and the distance unit through
 * the row's context. Because rows are recycled, each show has a matching hide and each set
 * replaces the previous value.
 */
package com.zenvatia.printicularandroid.screen.storesearch.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemStoreSearchBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.storesearch.StoreSearchContract
import com.zenvatia.printicularandroid.settings.CountryInfo
import com.zenvatia.printicularandroid.util.GeneralUtils
import java.util.Locale

/**
 * One store row of the store search list.
 */
class StoreSearchViewHolder(private val binding: ItemStoreSearchBinding) :
    RecyclerView.ViewHolder(binding.root), StoreSearchContract.StoreSearchViewHolder {

    /**
     * The context of the inflated row, used for every resource lookup below.
     */
    private val context = binding.root.context

    /**
     * Looked up on each access, so a locale change shows on the next bind.
     */
    override val currentLocale: Locale
        get() = GeneralUtils.getCurrentLocale(context)

    override fun getDistanceInKm(): String = context.getString(R.string.store_search_distance_km)

    override fun getDistanceInMile(): String = context.getString(R.string.store_search_distance_mile)

    override fun getQuickPickUpMessage(): String = context.getString(R.string.store_search_quick_pickup)

    override fun getSlowPickUpMessage(): String = context.getString(R.string.store_search_slow_pickup)

    /**
     * Read from the current country on every call, so ListPresenter picks kilometres or miles on
     * each bind.
     */
    override fun getDistanceUnit(): CountryInfo.DistanceUnit = context.getCurrentCountry().countryInfo.distanceUnit

    override fun showArrow() {
        binding.imageViewArrow.visibility = View.VISIBLE
    }

    override fun hideArrow() {
        // GONE, unlike INVISIBLE, also frees the space the view took in the row.
        binding.imageViewArrow.visibility = View.GONE
    }

    override fun showPickUpEstimatedArrival() {
        binding.textViewPickupEta.visibility = View.VISIBLE
    }

    override fun hidePickUpEstimatedArrival() {
        binding.textViewPickupEta.visibility = View.GONE
    }

    override fun setPickUpEstimatedArrivalText(parseTime: String) {
        binding.textViewPickupEta.text = parseTime
    }

    override fun showFavouriteBadge() {
        binding.imageViewFavouriteBadge.visibility = View.VISIBLE
    }

    override fun hideFavouriteBadge() {
        binding.imageViewFavouriteBadge.visibility = View.GONE
    }

    override fun showOneHourBadge() {
        binding.textViewOneHourBadge.visibility = View.VISIBLE
    }

    override fun hideOneHourBadge() {
        binding.textViewOneHourBadge.visibility = View.GONE
    }

    override fun getPickupParseString(storeModel: IStore): String = GeneralUtils.pickupParse(context, storeModel).toString()

    override fun setStoreName(storeName: String?) {
        binding.textViewStoreName.text = storeName
    }

    override fun setAddress(address: String?) {
        binding.textViewAddress.text = address
    }

    override fun setCityStatePostcode(cityStatePostcode: String) {
        binding.textViewCityStatePostcode.text = cityStatePostcode
    }

    override fun setLinearLayoutBackgroundColor(color: Int) {
        binding.linearLayoutStore.setBackgroundColor(color)
    }

    /**
     * The format receives the number first and then the unit label. For example, 1 mile in a
     * kilometre country gives "1.6" and the km label.
     */
    override fun setDistanceFormat(distanceText: String, distanceDouble: String) {
        binding.textViewDistance.text = context.getString(R.string.store_search_distance_format, distanceDouble, distanceText)
    }

    override fun setLinearLayoutClickListener(onClickListener: View.OnClickListener) {
        // Replaces any listener from the row's earlier binding, so a recycled row never selects
        // its old store.
        binding.linearLayoutStore.setOnClickListener(onClickListener)
    }

    override fun setLetterHeaderText(letterHeaderText: String) {
        binding.textViewLetterHeader.text = letterHeaderText
    }

    override fun setLinearLayoutTag(position: Int) {
        // The tag holds the bound position and is set again on every bind.
        binding.linearLayoutStore.tag = position
    }

    override fun clearLinearLayoutBackground() {
        // Removing the background clears any highlight colour a recycled row may still carry.
        binding.linearLayoutStore.background = null
    }

    override fun showDivider() {
        binding.viewDivider.visibility = View.VISIBLE
    }

    override fun hideDivider() {
        binding.viewDivider.visibility = View.GONE
    }

    override fun showLetterHeader() {
        binding.textViewLetterHeader.visibility = View.VISIBLE
    }

    override fun hideLetterHeader() {
        binding.textViewLetterHeader.visibility = View.GONE
    }
}
