/*
 * Shows photo stores on a Google map with a matching list in a bottom sheet, found either from the
 * device's current location or from typed text. On the first resume the floating button is clicked
 * programmatically. Its listener goes through the PermissionsDispatcher check to
 * `searchCurrentLocation`, which starts fused location updates. The first usable fix stops the
 * updates and launches `presenter.search` in a coroutine. The presenter then calls back into
 * `updateStoreAfterSearch`, which rebuilds the list adapter, places markers and resizes the map
 * above the sheet. `onCreate` must run `initView` before the bottom sheet and location setup,
 * because both read fields that `initView` and `setupLocationUpdates` assign.
 */
package com.zenvatia.printicularandroid.screen.storesearch

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.sdk.Sdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ActivityStoreSearchMapBinding
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.ApiCallName
import com.zenvatia.printicularandroid.model.DialogData
import com.zenvatia.printicularandroid.model.DialogType
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.storesearch.model.GeocoderService
import com.zenvatia.printicularandroid.screen.storesearch.model.SearchType
import com.zenvatia.printicularandroid.screen.storesearch.presenter.ListPresenter
import com.zenvatia.printicularandroid.screen.storesearch.presenter.StoreSearchPresenter
import com.zenvatia.printicularandroid.screen.storesearch.view.StoreSearchAdapter
import com.zenvatia.printicularandroid.screen.storesearch.view.StoreSearchBaseActivityKotlin
import com.zenvatia.printicularandroid.util.ErrorUtils
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.ScreenUtils
import com.zenvatia.printicularandroid.util.StoreSearchUtils
import kotlinx.coroutines.launch
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class StoreSearchActivityKotlin : StoreSearchBaseActivityKotlin(), StoreSearchContract.StoreListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    private lateinit var frameLayoutMap: FrameLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var storeSearchRecyclerView: RecyclerView
    private lateinit var linearLayoutStoreList: LinearLayout
    private lateinit var floatingActionButton: FloatingActionButton

    private lateinit var binding: ActivityStoreSearchMapBinding

    private var locationSearchProgressDialog: ProgressDialog? = null

    private lateinit var listPresenter: ListPresenter

    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    private var locationRetryCount: Int = 0

    private var map: GoogleMap? = null

    /**
     * The getter builds a new Runnable on every read. When run, it checks the location dialog and
     * the store search dialog independently, so if both are showing, both are closed and the
     * timeout snackbar appears twice.
     */
    override val timeoutSearchRunnable: Runnable
        get() = Runnable {
            if (locationSearchProgressDialog != null && locationSearchProgressDialog!!.isShowing) {
                stopLocationUpdates()
                ErrorUtils.displaySnackBar(linearLayoutStoreList, R.string.error_request_timed_out)
            }

            if (storeSearchProgressDialog != null && storeSearchProgressDialog!!.isShowing) {
                dismissStoreSearchDialog()
                ErrorUtils.displaySnackBar(linearLayoutStoreList, R.string.error_request_timed_out)
            }
        }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All setup is skipped when `isAppReady` is false, so the lateinit views and the location
        // request stay unassigned in that case.
        if (isAppReady) {
            initPresenter()
            initView()
            presenter.subscribe(this)
            // The behavior can only be read after `initView` has assigned `linearLayoutStoreList`.
            // The sheet starts hidden with its peek height preset, and results later collapse it
            // to that height.
            bottomSheetBehavior = BottomSheetBehavior.from(linearLayoutStoreList)
            setupLocationUpdates()
            bottomSheetBehavior?.peekHeight = resources.getDimensionPixelSize(R.dimen.store_search_bottom_sheet_default_height)
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Starts true so the first resume triggers a location search automatically. `onPause` sets it
     * back to true when a location lookup is interrupted, so the lookup is retried on the next
     * resume.
     */
    private var shouldTryLocationSearch = true

    override fun onResume() {
        super.onResume()
        presenter.subscribe(this)
        setUpMapIfNeeded()

        // Any editor action, not just the search key, logs the query and runs a text search, and
        // returning true consumes the event.
        editTextSearch.setOnEditorActionListener { _, _, _ ->
            tracker.logSearch(editTextSearch.text.toString())
            textSearch()
            return@setOnEditorActionListener true
        }

        // The click goes through the same permission-checked path as a manual tap on the button.
        if (shouldTryLocationSearch) {
            floatingActionButton.callOnClick()
            shouldTryLocationSearch = false
        }

        storeSearchRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // A lookup still running at pause is stopped, and its dialog is dismissed, rather than
        // left delivering results to a paused screen.
        if (locationSearchProgressDialog?.isShowing == true) {
            shouldTryLocationSearch = true
            stopLocationUpdates()
        }
        // The presenter is unsubscribed on every pause and subscribed again in `onResume`.
        presenter.unsubscribe()
    }

    override fun initView() {
        binding = ActivityStoreSearchMapBinding.inflate(layoutInflater)
        setContentView(binding.root)

        frameLayoutMap = binding.frameLayoutMap
        toolbar = binding.toolbar
        appBarLayout = binding.appBarLayout
        storeSearchRecyclerView = binding.rvStores
        linearLayoutStoreList = binding.llBottomSheet
        floatingActionButton = binding.fab
        editTextSearch = binding.etSearch

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("")
        storeSearchRecyclerView.setHasFixedSize(true)

        // `searchCurrentLocationWithPermissionCheck` is generated from the annotations below. It
        // calls `searchCurrentLocation` when a location permission is granted and
        // `showDeniedForLocation` when it is refused.
        floatingActionButton.setOnClickListener({
            searchCurrentLocationWithPermissionCheck()
        })
    }

    override fun initPresenter() {
        presenter = StoreSearchPresenter(BaseActivityKotlin.sPrinticularOrder,
                getSdk(),
                promoUtils,
                compositeDisposable,
                tracker,
                GeocoderService(this, BaseActivityKotlin.sPrinticularOrder.selectedRegion, Sdk.cronetEngine))
    }

    @OnPermissionDenied(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    fun showDeniedForLocation() {
        ErrorUtils.displaySnackBarWithPermissionAction(this, linearLayoutStoreList, R.string.msg_allow_location)
        suggestTextSearch()
    }

    @NeedsPermission(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    fun searchCurrentLocation() {
        // Each new lookup resets the retry budget that `onLocationAvailability` draws on.
        locationRetryCount = 0
        showLocationSearchDialog()
        // A null looper makes the fused client deliver callbacks on the calling thread's looper,
        // here the main thread.
        fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated permission dispatcher, so a grant or denial reaches
        // the annotated methods.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * This is the shared exit for timeout, cancel, pause and results: it removes the callback and
     * dismisses the location dialog together.
     */
    private fun stopLocationUpdates() {
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        dismissLocationSearchDialog()
    }

    private fun setupLocationUpdates() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Asks for high-accuracy fixes every 10 s, accepting them as often as every 5 s.
        locationRequest = LocationRequest.create()
        locationRequest.interval = LOCATION_REQUEST_INTERVAL
        locationRequest.fastestInterval = LOCATION_REQUEST_FASTEST_INTERVAL
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Updates stop on the first result, so at most one search is launched per lookup.
                locationRetryCount = 0
                stopLocationUpdates()
                // The first non-null location wins: the search type is marked as location-based
                // and the search runs in a coroutine on the activity's scope.
                for (location in locationResult.locations) {
                    if (location != null) {
                        presenter.searchType = SearchType.locationSearch
                        this@StoreSearchActivityKotlin.launch {
                            presenter.search(location, GeneralUtils.getSelectedCategory(this@StoreSearchActivityKotlin))
                        }
                        return
                    }
                }
                // This is reached only when every location in the result is null.
                ErrorUtils.displaySnackBar(editTextSearch, R.string.error_cant_find_location)
                suggestTextSearch()
            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                super.onLocationAvailability(locationAvailability)

                // Only the fine permission is checked. With just coarse permission granted, the
                // else branch runs and the permission snackbar is shown.
                if (!locationAvailability.isLocationAvailable) {
                    val hasPermission = ActivityCompat.checkSelfPermission(
                            this@StoreSearchActivityKotlin,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                        // Starting from 0, the first three unavailable reports each increment the
                        // count and request updates again (count 1, 2, 3). The fourth report finds
                        // 3 >= 3 and gives up.
                        if (locationRetryCount >= MAX_RETRY_COUNT) {
                            stopLocationUpdates()
                            ErrorUtils.displaySnackBar(editTextSearch, R.string.error_cant_find_location)
                            suggestTextSearch()
                        } else {
                            locationRetryCount++
                            fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
                        }
                    } else {
                        stopLocationUpdates()
                        ErrorUtils.displaySnackBarWithPermissionAction(
                                this@StoreSearchActivityKotlin,
                                linearLayoutStoreList,
                                R.string.msg_allow_location)

                        suggestTextSearch()
                    }
                }
            }
        }
    }

    override fun textSearch(): Boolean {
        // Old markers are cleared only when the base class actually started a search.
        if (super.textSearch()) {
            map?.clear()
            return true
        }

        return false
    }

    override fun updateStoreAfterSearch(stores: List<IStore>) {
        // `listPresenter` is assigned here before any marker exists, which `onMarkerClick` relies
        // on, since markers are only added a few lines below.
        listPresenter = ListPresenter(stores, GeneralUtils.getFavouriteStore(this), this)
        storeSearchRecyclerView.adapter = StoreSearchAdapter(listPresenter)
        storeSearchRecyclerView.adapter?.notifyDataSetChanged()

        // The map arrives asynchronously; if it is not ready yet, the list still updates but no
        // markers are drawn.
        if (map != null) {
            map!!.clear()
            markStoresOnMap(stores)
        }

        if (stores.isNotEmpty()) {
            hideKeyboard()
            // Posting waits for layout, so `measuredHeight` reflects the new list. For example, a
            // 1920 px screen, a 72 px status bar and a 600 px list capped at a 400 px default give
            // a map height of 1920 − 72 − 400 = 1448 px.
            storeSearchRecyclerView.post {
                val measuredHeight = Math.min(
                        storeSearchRecyclerView.measuredHeight,
                        resources.getDimensionPixelSize(R.dimen.store_search_bottom_sheet_default_height)
                )

                frameLayoutMap.layoutParams.height = ScreenUtils.getScreenDimensionsInPixels(this).y -
                        ScreenUtils.getStatusBarHeight(this) -
                        measuredHeight
                frameLayoutMap.requestLayout()
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        } else {
            // With no stores, the sheet is left as is and the map is stretched back to full
            // height.
            frameLayoutMap.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            frameLayoutMap.requestLayout()
        }
    }

    private fun setUpMapIfNeeded() {
        // The map is fetched only once; later resumes reuse the stored instance.
        if (map == null) {
            (supportFragmentManager.findFragmentById(R.id.fgmt_map) as SupportMapFragment).getMapAsync { googleMap ->
                map = googleMap
                if (map != null) {
                    setUpMap()
                }
            }
        }
    }

    private fun setUpMap() {
        setMapToRelevantRegion()

        if (map != null) {
            // The my-location setter is only touched when a location permission is held, since the
            // Maps API demands one for it.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map!!.isMyLocationEnabled = false
            }
            map!!.uiSettings.isMapToolbarEnabled = false
            map!!.uiSettings.isMyLocationButtonEnabled = false
            // This activity handles both info-window and marker taps, and both identify the store
            // by the marker snippet.
            map!!.setOnInfoWindowClickListener(this)
            map!!.setOnMarkerClickListener(this)
        }
    }

    private fun setMapToRelevantRegion() {
        // Centres the camera on the stored coordinates and zoom of the current country before any
        // store is shown.
        val country = getCurrentCountry()
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(country.countryInfo.latitude, country.countryInfo.longitude),
                country.countryInfo.zoom
        ))
    }

    private fun markStoresOnMap(storesList: List<IStore>) {
        // Loop through all stores returned, mark them on the map
        if (storesList.isNotEmpty()) {
            val firstStore = storesList[0]
            for (eachStore in storesList) {
                val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Each store gets its own inflated pin view, with the logo set only when
                // `StoreSearchUtils` returns a resource.
                val vgMapPin = inflater.inflate(R.layout.layout_map_pin, null)
                if (vgMapPin != null) {
                    val mapPinLogoResourceId = StoreSearchUtils.getMapPinLogoForStore(eachStore)
                    val pinLogoImageView = vgMapPin.findViewById<ImageView>(R.id.iv_pin_logo)
                    mapPinLogoResourceId?.let {
                        pinLogoImageView.setImageResource(it)
                    }
                }
                val markerOptions = MarkerOptions()
                // A missing latitude or longitude falls back to 0.0, which places that marker at
                // 0,0.
                markerOptions.position(LatLng(eachStore.latitude ?: 0.0, eachStore.longitude ?: 0.0))
                        .title(eachStore.name)
                // The snippet holds the store's first address line, which the marker and
                // info-window handlers pass on as the store key.
                markerOptions.snippet(eachStore.line1)
                // If the pin view or its bitmap is null, `icon` receives null and the map draws
                // its default marker.
                markerOptions.icon(vgMapPin?.let {
                    createDrawableFromView(it)?.let {
                        BitmapDescriptorFactory.fromBitmap(it)
                    }
                })
                map?.addMarker(markerOptions)
            }
            // The camera animates to the first store in list order at zoom 11.
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(firstStore.latitude ?: 0.0, firstStore.longitude ?: 0.0),
                    GOOGLE_MAP_ZOOM_LEVEL)
            )
        } else {
            map?.clear()
        }
    }

    override fun onInfoWindowClick(marker: Marker) {
        // The presenter receives the snippet, which is the store's first address line as set in
        // `markStoresOnMap`.
        presenter.handleWindowClick(marker.snippet)
    }

    private fun showLocationSearchDialog() {
        // While a dialog is already showing, a second lookup does not open another dialog or start
        // another timeout.
        if (locationSearchProgressDialog != null && locationSearchProgressDialog!!.isShowing) {
            return
        }

        locationSearchProgressDialog = ProgressDialog(this)

        locationSearchProgressDialog!!.setMessage(this.getString(R.string.getting_current_location))
        // Cancelling the dialog, for example with back, removes the pending timeout, shows a toast
        // and stops location updates.
        locationSearchProgressDialog!!.setOnCancelListener {
            dismissDialog()
            timeoutHandlerRemoveCallback()
            Toast.makeText(applicationContext, R.string.search_cancel, Toast.LENGTH_SHORT).show()
            stopLocationUpdates()
        }
        locationSearchProgressDialog!!.show()

        // The loading dialog is recorded in `dialogData` and logged to the tracker under the store
        // search call name.
        val dialogData = DialogData(
                System.currentTimeMillis(),
                DialogType.LOADING,
                getString(R.string.searching_for_stores),
                null,
                null,
                ApiCallName.STORE_SEARCH.toString(),
        )

        this.dialogData = dialogData
        tracker.logDialog(dialogData)

        // Starts the delay after which `timeoutSearchRunnable` closes whichever dialog is still
        // open.
        timeoutDelayed()
    }

    private fun dismissLocationSearchDialog() {
        try {
            // Dismissal and timeout removal happen only while the dialog is showing, which also
            // makes repeated calls harmless.
            if (locationSearchProgressDialog != null && locationSearchProgressDialog!!.isShowing) {
                dismissDialog()
                locationSearchProgressDialog?.dismiss()
                timeoutHandlerRemoveCallback()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        // The sheet expands and the list scrolls to the store matching the snippet, falling back
        // to position 0 when the snippet is null.
        val storeIndex = marker.snippet?.let { listPresenter.highlightSelectedMarkerStore(it) } ?: 0

        storeSearchRecyclerView.smoothScrollToPosition(storeIndex)
        storeSearchRecyclerView.adapter?.notifyDataSetChanged()

        // Returning false keeps the map's default behaviour of centring on the marker and opening
        // its info window.
        return false
    }

    companion object {
        /**
         * Intervals are in milliseconds. `MAX_RETRY_COUNT` limits location-unavailable retries,
         * and 11 is the zoom used when framing results.
         */
        const val LOCATION_REQUEST_INTERVAL: Long = 10 * 1000
        const val LOCATION_REQUEST_FASTEST_INTERVAL: Long = 5 * 1000
        const val MAX_RETRY_COUNT: Int = 3
        const val GOOGLE_MAP_ZOOM_LEVEL = 11f

    }
}
