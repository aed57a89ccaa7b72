/*
 * Category screen in list form. loadData fills the categories, and tapping a row selects one in
 * the view model. Either button saves the category and calls fetchProducts with DELIVERY or
 * PICKUP. The view model then publishes a new ChooseCategoryUIState. A LaunchedEffect keyed on
 * that state opens the add-photos screen once products are LOADED with a destination set, or shows
 * an error. The activity keeps no state of its own; everything shown comes from viewModel.uiState.
 */
package com.zenvatia.printicularandroid.screen.choosecategory.view

import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.core.AlwaysReadyActivity
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.choosecategory.model.ChooseCategoryDestination
import com.zenvatia.printicularandroid.screen.choosecategory.model.ChooseCategoryUIState
import com.zenvatia.printicularandroid.screen.choosecategory.model.LoadingState
import com.zenvatia.printicularandroid.screen.choosecategory.viewmodel.ChooseCategoryViewModel
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

/**
 * The list variant of the category screen: the country's categories from the local settings, and
 * a delivery and a pickup button for the selected one.
 */
class ChooseCategoryActivity : DynamicLinkActivityKotlin(), AlwaysReadyActivity {

    /**
     * The view model is built with the SDK, the shared order and the tracker.
     */
    private val viewModel: ChooseCategoryViewModel by viewModels {
        ChooseCategoryViewModel.provideFactory(getSdk(), sPrinticularOrder, tracker)
    }

    override fun getAnalyticsName(): String = "ChooseCategory"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading starts before the content is set, so the first composition may already show the
        // LOADING phase.
        viewModel.loadData(this)
        setContent {
            MaterialTheme {
                ChooseCategoryScreen(viewModel.uiState.value)
            }
        }
    }

    private fun onDestinationClicked(destination: ChooseCategoryDestination) {
        // Without a selected category nothing happens; the buttons are disabled in that case
        // anyway.
        val selectedCategory = viewModel.uiState.value.selectedCategory ?: return
        // Category id and flow are stored before the fetch, so later screens read them even if the
        // fetch fails.
        GeneralUtils.setSelectedCategoryId(this, selectedCategory.id)
        GeneralUtils.setSelectedCategoryFlow(this, selectedCategory.categoryFlow)
        viewModel.fetchProducts(
            getCurrentCountry().countryInfo,
            FirebaseSettings.getHiddenProductIds(this),
            destination
        )
    }

    private fun goToNextScreen(uiState: ChooseCategoryUIState) {
        // Anything but PICKUP, including a null destination, is treated as a delivery order.
        val isPickupOrder = uiState.onNavigationEvent == ChooseCategoryDestination.PICKUP
        val products = if (isPickupOrder) uiState.pickupProducts else uiState.standardProducts
        // With no products for that destination, the pickup and delivery flags are left untouched.
        if (products.isEmpty()) {
            showErrorMessage(R.string.choose_category_no_products)
            return
        }
        // The two flags are always set as opposites, e.g. PICKUP gives pickup true and delivery
        // false.
        GeneralUtils.setPickupOrder(this, isPickupOrder)
        GeneralUtils.setDeliveryOrder(this, !isPickupOrder)
        startActivity(Intent(this, AddPhotosActivity::class.java))
    }

    @Composable
    private fun ChooseCategoryScreen(uiState: ChooseCategoryUIState) {
        // Keys are compared by equality, and the data class equals every field, so the effect
        // reruns only when some field changes; recomposing with the same state does not navigate
        // twice.
        LaunchedEffect(uiState) {
            // LOADED with no destination, as after the category list loads, neither navigates nor
            // shows an error.
            if (uiState.loadingState == LoadingState.LOADED && uiState.onNavigationEvent != null) {
                goToNextScreen(uiState)
            } else if (uiState.loadingState == LoadingState.ERROR) {
                showErrorMessage(R.string.choose_category_no_products)
            }
        }

        val defaultPadding = dimensionResource(R.dimen.default_padding)
        Column(modifier = Modifier.fillMaxSize()) {
            Text(
                text = stringResource(R.string.choose_category_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(defaultPadding),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Medium
            )
            // Weight 1 lets the list take the leftover height, keeping the spinner and buttons at
            // the bottom.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(uiState.categories) { category ->
                    CategoryRow(category, category == uiState.selectedCategory)
                }
            }
            if (uiState.loadingState == LoadingState.LOADING) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(defaultPadding),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Buttons stay off until a category is chosen and while a fetch is running, which
                // prevents a second fetch from starting mid-load.
                val enabled = uiState.selectedCategory != null && uiState.loadingState != LoadingState.LOADING
                Button(enabled = enabled, onClick = { onDestinationClicked(ChooseCategoryDestination.DELIVERY) }) {
                    Text(text = stringResource(R.string.choose_category_delivery))
                }
                Button(enabled = enabled, onClick = { onDestinationClicked(ChooseCategoryDestination.PICKUP) }) {
                    Text(text = stringResource(R.string.choose_category_pickup))
                }
            }
        }
    }

    @Composable
    private fun CategoryRow(category: CategoryListItem, isSelected: Boolean) {
        // The row and its radio button both select the category.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.setSelectedCategory(category) }
                .padding(dimensionResource(R.dimen.default_padding)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(selected = isSelected, onClick = { viewModel.setSelectedCategory(category) })
            Image(
                painter = painterResource(category.imageResId),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(48.dp)
            )
            // A nameResId of 0 means there is no string resource, so the plain name is shown.
            Text(
                text = if (category.nameResId != 0) stringResource(category.nameResId) else category.name,
                modifier = Modifier.padding(start = dimensionResource(R.dimen.default_padding)),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
