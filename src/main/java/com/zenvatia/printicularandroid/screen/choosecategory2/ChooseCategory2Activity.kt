/*
 * First screen of the app: a two-column grid of categories, built from state the view model
 * publishes. productListLoadingState drives the grid, its header logos and an error panel with
 * retry. clientLoadingState drives the progress overlay and, after a tile is tapped, the choice
 * between delivery and pickup. A tap stores the category and fetches its products; the resulting
 * Loaded state goes to onProductsLoaded, which either asks the user or calls goToNextScreen.
 * goToNextScreen sets the order's flags and print service and picks the next screen from the
 * tile's product-list flow and category flow. onResume refreshes the lists, the login entries and
 * the promo.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.afollestad.materialdialogs.MaterialDialog
import com.galvaren.printicularsdk.UserAccountSdk
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.CategoryFlow
import com.zenvatia.printicularandroid.model.ProductListFlow
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.ChooseProductForCategoryActivity
import com.zenvatia.printicularandroid.screen.choosecategory2.model.ListItem
import com.zenvatia.printicularandroid.screen.choosecategory2.model.state.ClientLoadingState
import com.zenvatia.printicularandroid.screen.choosecategory2.model.state.ProductListLoadingState
import com.zenvatia.printicularandroid.screen.choosecategory2.view.GridItem
import com.zenvatia.printicularandroid.screen.choosecategory2.viewmodel.ChooseCategory2ViewModel
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.screen.login.view.LoginActivity
import com.zenvatia.printicularandroid.screen.orderlist.view.OrderListActivity
import com.zenvatia.printicularandroid.screen.productpromo.view.ProductPromoActivity
import com.zenvatia.printicularandroid.screen.profile.view.ProfileActivity
import com.zenvatia.printicularandroid.screen.settings.view.SettingsActivity
import com.zenvatia.printicularandroid.screen.tabbedproductselection.view.TabbedProductSelectionActivity
import com.zenvatia.printicularandroid.settings.AppSettings
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings
import com.zenvatia.printicularandroid.util.configuration.LocalConfigurationSettings

/**
 * The first screen: a grid of the categories the backend lists for the country. It loads the
 * client itself, so it does not need a ready order.
 */
class ChooseCategory2Activity : DynamicLinkActivityKotlin(), AlwaysReadyActivity {

    /**
     * The factory receives the SDK, the shared order and the tracker.
     */
    private val viewModel: ChooseCategory2ViewModel by viewModels {
        ChooseCategory2ViewModel.provideFactory(getSdk(), sPrinticularOrder, tracker)
    }

    override fun getAnalyticsName(): String = "ChooseCategory"

    /**
     * Nothing is loaded here; onResume, which always follows onCreate, starts the list request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                ChooseCategoryScreen()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // After an error (maintenance, no network) the lists are requested again; once loaded this
        // does nothing.
        loadProductLists()
        // The account entries follow a login or logout made on another screen.
        viewModel.updateLoginStatus(
            UserAccountSdk.getInstance(getSharedPreferences("com.galvaren.photoprintsplus", MODE_PRIVATE))
        )
        // The promo id filters out grid items tied to other promotions.
        viewModel.updatePromoId(sPrinticularOrder.promoId)
        // A promo opened on another screen asks to be shown here.
        val content = sPrinticularOrder.content
        if (sPrinticularOrder.shouldShowPromoDialog && content != null) {
            showPromoDialog(content, true)
        }
    }

    /**
     * Uses the current country and the category-screen variant from local configuration; the retry
     * button makes the same call.
     */
    private fun loadProductLists() {
        viewModel.getProductLists(
            getCurrentCountry(),
            LocalConfigurationSettings.getCurrentCategoryScreenVariant(this)
        )
    }

    private fun onListItemClicked(listItem: ListItem) {
        // Stored before the fetch because onProductsLoaded and goToNextScreen read the selection
        // back from the view model.
        viewModel.setSelectedListItem(listItem)
        GeneralUtils.setSelectedCategoryId(this, listItem.categoryListItem.id)
        GeneralUtils.setSelectedCategoryFlow(this, listItem.categoryListItem.categoryFlow)
        viewModel.fetchProducts(
            getCurrentCountry().countryInfo,
            FirebaseSettings.getHiddenProductIds(this),
            listItem.categoryListItem
        )
    }

    /**
     * For example, 3 delivery and 0 pickup products go straight to delivery, 0 and 2 go to pickup,
     * 3 and 2 open the dialog unless the tile is the ad landing page, and 0 and 0 show an error.
     */
    private fun onProductsLoaded(state: ClientLoadingState.Loaded) {
        val hasDelivery = state.deliveryProductList.isNotEmpty()
        val hasPickup = state.pickupProductList.isNotEmpty()
        // The ad landing page has delivery and pickup tabs of its own.
        val isAdLanding = viewModel.selectedListItem.value?.categoryListItem?.categoryFlow == CategoryFlow.AD_LANDING_PROMO
        when {
            hasDelivery && hasPickup && !isAdLanding -> showDeliveryPickupDialog()
            hasDelivery || hasPickup -> goToNextScreen(isPickupOrder = !hasDelivery)
            else -> showErrorMessage(R.string.choose_category_no_products)
        }
    }

    /**
     * Tagged KEY_DELIVERY_DIALOG, so hideLoading does not close it.
     */
    private fun showDeliveryPickupDialog() {
        dialog = MaterialDialog.Builder(this)
            .title(R.string.choose_category_delivery_pickup_title)
            .positiveText(R.string.choose_category_delivery)
            .negativeText(R.string.choose_category_pickup)
            .onPositive { _, _ -> goToNextScreen(isPickupOrder = false) }
            .onNegative { _, _ -> goToNextScreen(isPickupOrder = true) }
            .tag(KEY_DELIVERY_DIALOG)
            .build()
        // A finishing activity shows no dialog, and isShowingDialog is set only when one is shown.
        if (!isFinishing) {
            isShowingDialog = true
            dialog?.show()
        }
    }

    private fun goToNextScreen(isPickupOrder: Boolean) {
        // Cleared on every path here, including a dialog button.
        isShowingDialog = false
        GeneralUtils.setPickupOrder(this, isPickupOrder)
        GeneralUtils.setDeliveryOrder(this, !isPickupOrder)
        // The region's default service until a store is chosen.
        val region = sPrinticularOrder.selectedRegion
        // Null when there is no selected region or the region has no default for the chosen mode.
        sPrinticularOrder.printService =
            (if (isPickupOrder) region?.defaultPickupPrintService else region?.defaultDeliveryPrintService)?.printService
        // With no selected item nothing opens, though the flags and print service above are
        // already set.
        val listItem = viewModel.selectedListItem.value ?: return
        val productListFlow = listItem.categoryListItem.productListFlow
        // Licensed products are chosen by product list, in tabs.
        if (productListFlow == ProductListFlow.LICENSING_PRODUCTS.flow ||
            productListFlow == ProductListFlow.TMOBILE.flow ||
            productListFlow == ProductListFlow.ZOMBIE.flow
        ) {
            startActivity(
                Intent(this, TabbedProductSelectionActivity::class.java)
                    .putExtra(TabbedProductSelectionActivity.PRODUCT_LIST_KEY, listItem.productListKey)
            )
            return
        }
        // Tiles whose category flow matches none of these branches continue to adding photos.
        when (listItem.categoryListItem.categoryFlow) {
            CategoryFlow.AD_LANDING_PROMO -> launchAdLandingActivity(listItem.categoryListItem.id)
            CategoryFlow.PHOTO_BOOKS -> startActivity(Intent(this, ChooseProductForCategoryActivity::class.java))
            CategoryFlow.PRODUCT_PROMO -> startActivity(
                Intent(this, ProductPromoActivity::class.java)
                    .putExtra(ProductPromoActivity.PRODUCT_LIST_KEY, listItem.productListKey)
            )
            else -> startActivity(Intent(this, AddPhotosActivity::class.java))
        }
    }

    @Composable
    private fun ChooseCategoryScreen() {
        val productListState by viewModel.productListLoadingState.collectAsState()
        val clientState by viewModel.clientLoadingState.collectAsState()
        val promoId = viewModel.promoId.value
        // Saved across recreation, so a Loaded state seen again after rotation does not reopen the
        // dialog or the next screen.
        var productsHandled by rememberSaveable { mutableStateOf(false) }

        LaunchedEffect(clientState) {
            when (val state = clientState) {
                is ClientLoadingState.Loading -> {
                    // A new load clears the flag, so the Loaded state after it is acted on once.
                    productsHandled = false
                    showLoading()
                }
                is ClientLoadingState.Loaded -> {
                    hideLoading()
                    // Ensures one Loaded state is acted on at most once.
                    if (!productsHandled) {
                        productsHandled = true
                        onProductsLoaded(state)
                    }
                }
                is ClientLoadingState.Error -> {
                    hideLoading()
                    // An error leaves the flag as it is and shows the description as a message.
                    showErrorMessage(state.description)
                }
                else -> {}
            }
        }

        Column(modifier = Modifier.fillMaxSize()) {
            // The logos and back button come only from a loaded list; while loading or on error
            // the bar shows neither.
            val loaded = productListState as? ProductListLoadingState.Loaded
            TopBar(
                leftLogo = loaded?.leftLogo,
                rightLogo = loaded?.rightLogo,
                showBackButton = loaded?.showBackButton == true
            )
            when (val state = productListState) {
                is ProductListLoadingState.Loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
                is ProductListLoadingState.Error -> ErrorPanel(state.title, state.description)
                is ProductListLoadingState.Loaded -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // A list item tied to a promotion shows only while that promotion is active.
                    items(state.listItems.filter { it.showForContentId == null || it.showForContentId == promoId }) { listItem ->
                        GridItem(listItem = listItem, onClick = { productsHandled = false; onListItemClicked(listItem) })
                    }
                }
            }
        }
    }

    @Composable
    private fun TopBar(leftLogo: String?, rightLogo: String?, showBackButton: Boolean) {
        val defaultPadding = dimensionResource(R.dimen.default_padding)
        Surface(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(defaultPadding)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    if (showBackButton) {
                        // Back uses the activity's own back handling.
                        IconButton(onClick = { onBackPressed() }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(R.string.back_button)
                            )
                        }
                    }
                    // Logo names the app has no drawable for are left out.
                    listOf(leftLogo, rightLogo).map { AppSettings.getResourceId(it) }.filter { it != 0 }.forEach {
                        Image(
                            painter = painterResource(it),
                            contentDescription = null,
                            modifier = Modifier.height(32.dp)
                        )
                    }
                }
                AccountEntries()
                Text(
                    text = stringResource(R.string.choose_category_title),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = defaultPadding),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }

    @Composable
    private fun AccountEntries() {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Kept current by updateLoginStatus in onResume, so a login on another screen changes
            // these buttons on return.
            if (viewModel.isLoggedIn.value) {
                TextButton(onClick = { open(ProfileActivity::class.java) }) {
                    Text(text = stringResource(R.string.menu_profile))
                }
                TextButton(onClick = { open(OrderListActivity::class.java) }) {
                    Text(text = stringResource(R.string.menu_order_history))
                }
            } else {
                TextButton(onClick = { open(LoginActivity::class.java) }) {
                    Text(text = stringResource(R.string.menu_login))
                }
            }
            TextButton(onClick = { open(SettingsActivity::class.java) }) {
                Text(text = stringResource(R.string.settings))
            }
        }
    }

    private fun open(screen: Class<out Activity>) {
        startActivity(Intent(this, screen))
    }

    @Composable
    private fun ErrorPanel(title: String, description: String) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(dimensionResource(R.dimen.double_padding)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(text = description, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
            // Retry repeats the onResume request, putting the grid back into its load states.
            Button(
                onClick = { loadProductLists() },
                modifier = Modifier.padding(top = dimensionResource(R.dimen.default_padding))
            ) {
                Text(text = stringResource(R.string.choose_category_retry))
            }
        }
    }
}
