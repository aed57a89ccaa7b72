/*
 * Takes the store from the shared order and copies it into StoreInfoState each time it is shown;
 * the view methods below read that copy. The presenter does the lookups and answers through those
 * methods, which cover loading, a selected store, no store, the pickup text and the edit button.
 * Whenever the order gains a store, the activity's listener is invoked so the order is priced
 * again by a dry run.
 */
package com.zenvatia.printicularandroid.screen.placeordernew.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import coil3.load
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.FragmentStoreInfoBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.screen.BaseFragment
import com.zenvatia.printicularandroid.screen.placeordernew.PlaceOrderNewContract
import com.zenvatia.printicularandroid.screen.placeordernew.model.StoreInfoState
import com.zenvatia.printicularandroid.screen.placeordernew.presenter.StoreInfoPresenter
import com.zenvatia.printicularandroid.screen.storesearch.StoreSearchActivityKotlin
import com.zenvatia.printicularandroid.util.AddressUtils
import com.zenvatia.printicularandroid.util.GeneralUtils
import kotlinx.coroutines.launch

/**
 * The pickup store of the order and when the order can be picked up there. Without a store chosen
 * yet, the store nearest to the favourite store (else to the middle of the country) is looked up;
 * "change store" opens the store search.
 */
class StoreInfoFragment : BaseFragment(), PlaceOrderNewContract.StoreInfoView {
    private lateinit var binding: FragmentStoreInfoBinding
    private lateinit var presenter: PlaceOrderNewContract.StoreInfoPresenter

    /**
     * Set by the activity. Invoking it with (false, true) makes the activity run a dry run.
     */
    override var orderChangingEventOccurredListener: ((Boolean, Boolean) -> Unit)? = null

    /**
     * A store picked in the store search is already set on the order when the search finishes.
     * The result comes before onResume, so the presenter is subscribed again to show its pickup time.
     */
    private val storeSearchRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                presenter.subscribe(this)
                // Copies the chosen store into StoreInfoState and redraws the section.
                showOrderStore()
                // Asks the activity to reprice the order with the new store.
                orderChangingEventOccurredListener?.invoke(false, true)
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentStoreInfoBinding.inflate(inflater, container, false)

        val order = PrinticularApplication.getPrinticularOrder()
        presenter = StoreInfoPresenter(getSdk(), order, order.printServiceSettings)
        presenter.subscribe(this)
        presenter.updateEditView()

        binding.buttonEditStore.setOnClickListener {
            storeSearchRequest.launch(Intent(requireContext(), StoreSearchActivityKotlin::class.java))
        }

        // A store already on the order is shown at once; otherwise a lookup starts.
        if (order.store != null) {
            showOrderStore()
        } else {
            // The favourite store's coordinates are used first. The country's coordinates are used
            // only without a favourite store, and the third argument is then true.
            val favouriteStore = GeneralUtils.getFavouriteStore(requireContext())
            val countryInfo = requireContext().getCurrentCountry().countryInfo
            launch {
                presenter.getNearestStore(
                    favouriteStore?.latitude ?: countryInfo.latitude,
                    favouriteStore?.longitude ?: countryInfo.longitude,
                    favouriteStore == null,
                    favouriteStore?.id
                )
                // The store is on the order now, so it can be priced.
                if (order.store != null) orderChangingEventOccurredListener?.invoke(false, true)
            }
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    private fun showOrderStore() {
        // The order holds the store; StoreInfoState is the copy that the view methods read.
        StoreInfoState.store = PrinticularApplication.getPrinticularOrder().store
        setSelectedStoreDetails()
        showSelectedStoreView()
        updateMapView()
    }

    override fun updateViews(showErrors: Boolean, viewToRequestFocus: Int) {
        // The no-store error is shown only when errors are requested and no store has been copied
        // into the state.
        if (showErrors && StoreInfoState.store == null) {
            binding.textViewNoStore.error = getString(R.string.error_no_store_selected)
        }
    }

    override fun setOrderChangingEventListener(unit: (Boolean, Boolean) -> Unit) {
        orderChangingEventOccurredListener = unit
    }

    override fun showStoreLoadingView() {
        binding.progressBarStore.visibility = View.VISIBLE
        binding.layoutSelectedStore.visibility = View.GONE
        binding.textViewNoStore.visibility = View.GONE
    }

    override fun setSelectedStoreDetails() {
        val store = StoreInfoState.store ?: return
        binding.textViewStoreName.text = store.name
        // The address is line one plus the city, state and postcode line, with blank lines
        // dropped. A store with a blank line one shows only the second line.
        binding.textViewStoreAddress.text = listOfNotNull(store.line1, AddressUtils.getStoreCityStatePostCodeString(store))
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // Cleared first, so the previous store's pickup time does not stay on screen while the new
        // one is parsed.
        binding.textViewPickupTime.text = null
        presenter.parsePickupInformation(store, GeneralUtils.getCurrentLocale(requireContext()))
    }

    override fun showSelectedStoreView() {
        binding.progressBarStore.visibility = View.GONE
        binding.layoutSelectedStore.visibility = View.VISIBLE
        binding.textViewNoStore.visibility = View.GONE
    }

    override fun updateMapView() {
        val mapUrl = StoreInfoState.store?.mapUrl
        // A missing or blank map URL hides the image instead of loading it.
        binding.imageViewStoreMap.visibility = if (mapUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        if (!mapUrl.isNullOrBlank()) binding.imageViewStoreMap.load(mapUrl)
    }

    override fun showNoSelectedStoreView() {
        binding.progressBarStore.visibility = View.GONE
        binding.layoutSelectedStore.visibility = View.GONE
        binding.textViewNoStore.visibility = View.VISIBLE
    }

    override fun setPickUpStringAsToday(time: String) {
        // Same format as a dated pickup, with "today" in place of the date.
        binding.textViewPickupTime.text = getString(R.string.pickup_date, getString(R.string.today), time)
    }

    override fun setPickUpStringAsTomorrow(time: String) {
        binding.textViewPickupTime.text = getString(R.string.pickup_date, getString(R.string.tomorrow), time)
    }

    override fun setPickUpStringAsDefault(date: String, time: String) {
        binding.textViewPickupTime.text = getString(R.string.pickup_date, date, time)
    }

    override fun hideEditStoreView() {
        binding.buttonEditStore.visibility = View.GONE
    }

    override fun showEditStoreView() {
        binding.buttonEditStore.visibility = View.VISIBLE
    }
}
