/*
 * Shows a landing page for a category reached from an ad or deeplink, listing printable products
 * and handing the user to the right next screen when one is tapped. On creation and on every new
 * intent, initialize resolves the category and promotion, records them through GeneralUtils and
 * starts the view model, which fills the UI state. The composed screen waits out the loading
 * phase, then either leaves at once when no products exist or shows tabs, header panels and a
 * product list. A tap stores the product and pickup choice, then the deeplink's category flow
 * picks the next activity. The shared BaseActivityKotlin.sPrinticularOrder carries promo id,
 * selected product, region and order items between these steps.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.extensions.currentCountry
import com.zenvatia.printicularandroid.model.CategoryDeeplink
import com.zenvatia.printicularandroid.model.CategoryFlow
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.adlanding.viewmodel.AdLandingViewModel
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.util.GeneralUtils
import kotlinx.coroutines.launch

/**
 * Reads region, print service settings and order items from the shared sPrinticularOrder and
 * writes the promo id and selected product into it, so state set here outlives this activity.
 */
class AdLandingActivity: DynamicLinkActivityKotlin(), AlwaysReadyActivity {
    /**
     * Built lazily on first access, which happens inside initialize during onCreate, with the
     * shared order and the inherited sdk and tracker passed to its factory.
     */
    private val adLandingViewModel: AdLandingViewModel by viewModels {
        AdLandingViewModel.provideFactory(getSdk(), BaseActivityKotlin.sPrinticularOrder, tracker)
    }
    /**
     * Refreshed on every initialize and null when no deeplink is present; product taps pass it on
     * so the deeplink's category flow decides the next screen.
     */
    private var categoryDeeplink: CategoryDeeplink? = null
    /**
     * Assigned in initialize from the deeplink or the stored ad category; the top bar, TopPanel
     * and InfoPanel all read it.
     */
    private lateinit var selectedAdCategory: CategoryListItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialize()
        val uiState = adLandingViewModel.uiState
        setContent {
            val defaultPadding = dimensionResource(id = R.dimen.default_padding)
            val colorAccent = colorResource(id = R.color.colorAccent)
            val listStateScroll = rememberLazyListState()
            val coroutineScope = rememberCoroutineScope()

            // Keyed on isLoading, so the block runs again each time the flag flips; the early
            // return ignores the loading phase and acts only once data has arrived.
            LaunchedEffect(uiState.value.isLoading) {
                if (uiState.value.isLoading) return@LaunchedEffect

                savePrintServiceSettings()
                // When nothing can be offered, the delivery and pickup flags are copied from the
                // print service settings (null settings count as false) and goToNextScreen(null)
                // launches the first screen and finishes this one.
                if (hasNoAvailableProducts()) {
                    GeneralUtils.setDeliveryOrder(
                        this@AdLandingActivity,
                        BaseActivityKotlin.sPrinticularOrder.printServiceSettings?.isDeliveryAvailable == true
                    )
                    GeneralUtils.setPickupOrder(
                        this@AdLandingActivity,
                        BaseActivityKotlin.sPrinticularOrder.printServiceSettings?.isPickupAvailable == true
                    )
                    goToNextScreen(null)
                }
            }

            // Ad landing pages take priority over the plain pickup and delivery lists. With two
            // pages and selectedAdLandingPageIndex 2, getOrNull yields null and the list falls
            // back to empty rather than throwing.
            val products =
                if (uiState.value.adLandingPages.isNotNullOrEmpty()) {
                    uiState.value.adLandingPages?.getOrNull(uiState.value.selectedAdLandingPageIndex)?.productList?.products ?: listOf()
                } else {
                    if (uiState.value.isPickupOrder) {
                        uiState.value.pickupProducts
                    } else {
                        uiState.value.deliveryProducts
                    }
                }

            // Scroll back to the top whenever the shown products change
            LaunchedEffect(products) {
                coroutineScope.launch {
                    listStateScroll.scrollToItem(0)
                }
            }

            // A centred spinner in the accent colour fills the screen until the view model clears
            // isLoading.
            if (uiState.value.isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = colorAccent
                    )
                }
            } else {
                // Draws nothing when no products exist, because the effect above is already
                // navigating away.
                if (hasNoAvailableProducts()) return@setContent

                Scaffold(
                    topBar = {
                        AdLandingScreenTopBar(
                            categoryName = selectedAdCategory.run {
                                // A nameResId of 0 means no string resource, so the title falls
                                // back to the state's categoryName, then to an empty string.
                                if (nameResId != 0) stringResource(id = nameResId) else uiState.value.categoryName ?: ""
                            }
                        )
                    },
                    content = { paddingValues ->
                        Box(
                            modifier = Modifier
                                .padding(paddingValues)
                                .fillMaxSize(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            LazyColumn(
                                modifier = Modifier
                                    .padding(bottom = defaultPadding)
                                    .fillMaxWidth(),
                                state = listStateScroll
                            ) {
                                item {
                                    val isMultiRetailer = adLandingViewModel.isMultiRetailer
                                    val adLandingPages = uiState.value.adLandingPages
                                    val selectedAdLandingPageIndex = uiState.value.selectedAdLandingPageIndex
                                    val isPickupOrder = uiState.value.isPickupOrder

                                    // Both availability flags are passed so the panel can decide
                                    // which tabs to offer; a selection goes to the view model, and
                                    // the list below follows the state's isPickupOrder and
                                    // selectedAdLandingPageIndex.
                                    DeliveryPickupTabPanel(
                                        useDynamicTabs = isMultiRetailer,
                                        adLandingPages = adLandingPages,
                                        selectedTabIndex = selectedAdLandingPageIndex,
                                        hasDelivery = uiState.value.deliveryProducts.isNotEmpty(),
                                        hasPickup = uiState.value.pickupProducts.isNotEmpty(),
                                        isPickupOrder = isPickupOrder,
                                        onClick = { isPickup, deliveryPickupTabIndex ->
                                            adLandingViewModel.onTabSelected(isPickup, deliveryPickupTabIndex)
                                        }
                                    )
                                }

                                item {
                                    // The fallback logo depends on whether the pickup or delivery
                                    // tab is active and comes from the region's default print
                                    // service for that mode.
                                    TopPanel(
                                        selectedCategory = selectedAdCategory,
                                        content = uiState.value.adLandingPages?.getOrNull(uiState.value.selectedAdLandingPageIndex),
                                        fallbackImageResId = getDefaultLogoForPrintService(
                                            isPickupOrder = uiState.value.isPickupOrder
                                        ),
                                        isSameDay = uiState.value.isPickupOrder
                                    )
                                }

                                item {
                                    InfoPanel(
                                        selectedCategory = selectedAdCategory,
                                        content = uiState.value.adLandingPages?.getOrNull(uiState.value.selectedAdLandingPageIndex)
                                    )
                                }

                                // On tap the product is stored in the view model, the pickup and
                                // delivery flags are written as opposites of each other, and
                                // navigation goes through the deeplink-aware overload.
                                items(products) { product ->
                                    ProductListItem(
                                        product = product,
                                        onClick = {
                                            adLandingViewModel.setSelectedProduct(product)

                                            val isPickupOrder = uiState.value.isPickupOrder
                                            GeneralUtils.setPickupOrder(this@AdLandingActivity, isPickupOrder)
                                            GeneralUtils.setDeliveryOrder(this@AdLandingActivity, !isPickupOrder)

                                            goToNextScreen(product, categoryDeeplink)
                                        }
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    /**
     * Re-runs the full setup so a deeplink arriving while this screen is open replaces the
     * category, promotion and view model state.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        initialize()
    }

    private fun initialize() {
        categoryDeeplink = GeneralUtils.getCategoryDeeplink(this)
        handlePromotion(categoryDeeplink?.promotionId)

        // Tries the deeplink's category first, then the stored ad category; if neither exists the
        // first screen is launched, this activity finishes and the rest of setup is skipped.
        selectedAdCategory = categoryDeeplink?.category ?: GeneralUtils.getSelectedAdCategory(this) ?: run {
            goToNextScreen(null)
            return
        }

        // Category id and flow are saved before the view model starts; a product tap may overwrite
        // them.
        GeneralUtils.setSelectedCategoryId(this, selectedAdCategory.id)
        GeneralUtils.setSelectedCategoryFlow(this, selectedAdCategory.categoryFlow)

        adLandingViewModel.initialize(currentCountry.countryInfo, categoryDeeplink, selectedAdCategory)
    }

    /**
     * Acts only for a non-null promotion id: it stores the id on the shared order, then runs the
     * promo check.
     */
    private fun handlePromotion(promotionId: String?) {
        promotionId?.let {
            setPromotionId(it)
            checkAppsFlyerPromo()
        }
    }

    private fun setPromotionId(promotionId: String) {
        BaseActivityKotlin.sPrinticularOrder.promoId = promotionId
    }

    /**
     * True only when all three sources are empty; null ad landing pages count as empty.
     */
    private fun hasNoAvailableProducts(): Boolean {
        val uiState = adLandingViewModel.uiState.value

        return uiState.adLandingPages.isNullOrEmpty() &&
                uiState.deliveryProducts.isEmpty() &&
                uiState.pickupProducts.isEmpty()
    }

    /**
     * Records the product on the shared order and launches the first screen; only a null product
     * also finishes this activity, so a chosen product leaves the landing page on the back stack.
     */
    private fun goToNextScreen(product: IProduct?) {
        BaseActivityKotlin.sPrinticularOrder.selectedProduct = product
        launchFirstScreen(product = product)

        if (product == null) finish()
    }

    private fun goToNextScreen(
        product: IProduct?,
        categoryDeeplink: CategoryDeeplink?
    ) {
        // The print service is assigned from the product; without a deeplink the landing
        // page's own category picks the flow.
        adLandingViewModel.assignPrintService(product?.printServiceId)
        (categoryDeeplink?.category ?: selectedAdCategory).run {
            // wallArtOnly must be exactly true; null or false falls through to the category's own
            // flow. The wall art branch replaces the stored category id with the WALL_ARTS id
            // before adding photos.
            if (categoryDeeplink?.wallArtOnly == true) {
                GeneralUtils.setSelectedCategoryId(this@AdLandingActivity, CategoryListItem.WALL_ARTS.id)
                startActivity(Intent(this@AdLandingActivity, AddPhotosActivity::class.java))
            } else {
                GeneralUtils.setSelectedCategoryId(this@AdLandingActivity, id)
                GeneralUtils.setSelectedCategoryFlow(this@AdLandingActivity, categoryFlow)

                when (categoryFlow) {
                    CategoryFlow.DEFAULT,
                    CategoryFlow.PRODUCT_PROMO,
                    CategoryFlow.PRODUCT_FIRST,
                    CategoryFlow.AD_LANDING_PROMO -> {
                        // Opens the template editor only when the view model returns a
                        // non-negative order item index and that item has a line item whose
                        // product equals the tapped one. Example: index 1 whose line items are [A,
                        // B] and a tap on B gives lineItemIndex 1. The stored flow is switched to
                        // AD_LANDING_PROMO first.
                        val orderItemIndex = adLandingViewModel.getOrderItemIndex()

                        if (orderItemIndex != null && orderItemIndex >= 0) {
                            val orderItem = BaseActivityKotlin.sPrinticularOrder.v2OrderItems[orderItemIndex]
                            val lineItem = orderItem.lineItems.firstOrNull { it.product == product }
                            if (lineItem != null) {
                                GeneralUtils.setSelectedCategoryFlow(this@AdLandingActivity, CategoryFlow.AD_LANDING_PROMO)

                                startActivity(
                                    EditTemplateActivity.getIntent(
                                        context = this@AdLandingActivity,
                                        orderItemIndex = orderItemIndex,
                                        lineItemIndex = orderItem.lineItems.indexOf(lineItem),
                                        category = product?.categoryId.toString(),
                                        handle = product?.id.toString(),
                                        filePath = null
                                    )
                                )
                            }
                        }
                    }

                    // Photo book flows record the product id before the photo picker opens, so no
                    // template is edited here.
                    CategoryFlow.PHOTO_BOOKS -> {
                        GeneralUtils.setSelectedProductId(this@AdLandingActivity, product?.id)
                        startActivity(Intent(this@AdLandingActivity, AddPhotosActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * A fixed string, so the analytics name stays the same whatever the class is called.
     */
    override fun getAnalyticsName() = "AdLandingActivity"

    /**
     * Picks the default print service for the active mode from the selected region and parses its
     * id as an integer. Listed ids map to bundled logo drawables; a missing region, a non-numeric
     * id or any other id returns 0, meaning no logo.
     */
    @DrawableRes
    private fun getDefaultLogoForPrintService(
        isPickupOrder: Boolean
    ): Int {
        val printService = if (isPickupOrder) {
            BaseActivityKotlin.sPrinticularOrder.selectedRegion?.defaultPickupPrintService
        } else {
            BaseActivityKotlin.sPrinticularOrder.selectedRegion?.defaultDeliveryPrintService
        }?.printService

        return when (printService?.id?.toIntOrNull()) {
            21, 38, 5, 65 -> {
                R.drawable.logo_fujifilm_black
            }
            68 -> {
                R.drawable.ic_logo_henrys
            }
            1, 4 -> {
                R.drawable.logo_warehouse_stationery_blue
            }
            7 -> {
                R.drawable.logo_cvs_pharmacy_red
            }
            2 -> {
                R.drawable.logo_walgreens_red
            }
            else -> 0
        }
    }
}
