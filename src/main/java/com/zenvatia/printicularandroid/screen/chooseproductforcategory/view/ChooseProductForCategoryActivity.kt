/*
 * Shows the products of one selected category, such as photo book or calendar sizes, as a tappable
 * list. On create, the activity hands the view model the current country, the saved category, the
 * pickup-or-delivery flag and the hidden product ids. It then renders from the view model's UI
 * state: a loading view while loading, otherwise a list of product rows. Tapping a row saves the
 * product to the view model, the shared order and stored settings, then opens the add-photos
 * screen. PopupDialog offers a generic two-button dialog built from caller-supplied texts and
 * callbacks.
 */
package com.zenvatia.printicularandroid.screen.chooseproductforcategory.view

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.ProductListFlow
import com.zenvatia.printicularandroid.screen.addphotos.AddPhotosActivity
import com.zenvatia.printicularandroid.screen.baseActivity.view.BaseActivityKotlin
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.viewmodel.ChooseProductForCategoryViewModel
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.configuration.FirebaseSettings

/**
 * Top bar with a back arrow, a title chosen by category, and the app version at the trailing edge,
 * raised by a small shadow elevation.
 */
@Composable
fun ChooseProductForCategoryScreenTopBar(
    categoryListItem: CategoryListItem?,
    onBackPressed: () -> Unit
) {
    val smallElevation = dimensionResource(id = R.dimen.small_elevation)
    val defaultPadding = dimensionResource(id = R.dimen.default_padding)
    val doublePadding = dimensionResource(id = R.dimen.double_padding)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shadowElevation = smallElevation
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBackPressed,
                modifier = Modifier
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(R.string.back_button)
                )
            }
            // The title comes from comparing the category's productListFlow with the flow values
            // of the two enum entries. A null category, or any other flow, leaves the title empty
            // while the row keeps its layout.
            Text(
                text = when (categoryListItem?.productListFlow) {
                    ProductListFlow.PHOTO_BOOKS.flow -> stringResource(R.string.activity_title_photo_book_sizes)
                    ProductListFlow.CALENDAR.flow -> stringResource(R.string.activity_title_calendar_sizes)
                    else -> ""
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(doublePadding),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Medium
            )
            // The version text sits after the weighted title, so the title takes all remaining
            // width and the version keeps only its own.
            Text(
                text = stringResource(R.string.toolbar_version_name),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Light,
                modifier = Modifier
                    .padding(end = defaultPadding)
            )
        }
    }
}

/**
 * One product row: a square thumbnail, an optional best-seller tag, the short description and the
 * photo count the product needs, ending in a chevron. The whole row reports taps through onClick.
 */
@Composable
fun ProductListItem(product: IProduct, onClick: () -> Unit) {
    val smallPadding = dimensionResource(id = R.dimen.small_padding)
    val defaultPadding = dimensionResource(id = R.dimen.default_padding)
    val cornerRadiusLarge = dimensionResource(id = R.dimen.corner_radius_large)

    // Padding is applied before clickable, so the touch area and bounded ripple cover the inner
    // row, not the outer default padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(defaultPadding)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = onClick
            ),
        verticalAlignment = Alignment.Top
    ) {
        // Uses the first product image whose mobile metadata flags it as a thumbnail. With no
        // images, or no flagged one, the model falls back to an empty string instead of null. The
        // image takes 35% of the row width, with a 1:1 aspect ratio keeping it square.
        AsyncImage(
            model = product.productImages?.firstOrNull { it.productImageMetaData?.mobileMetaData?.isThumbnail == true }?.thumbnailUrl ?: "",
            contentDescription = product.shortDescription ?: "",
            modifier = Modifier
                .fillMaxWidth(0.35f)
                .align(Alignment.CenterVertically)
                .aspectRatio(1f)
                .clip(RoundedCornerShape(cornerRadiusLarge)),
            placeholder = painterResource(id = R.drawable.img_placeholder),
            contentScale = ContentScale.Fit
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.CenterVertically)
                .padding(defaultPadding)
        ) {
            // The tag shows only when the flag is exactly true; missing metadata or a null flag
            // hides it.
            if (product.productMetaData?.mobileMetaData?.isBestSeller == true) {
                Text(
                    modifier = Modifier,
                    text = stringResource(R.string.best_seller),
                    color = Color.Red,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Start
                )
            }
            // A missing short description renders as empty text, the same fallback the thumbnail
            // uses for its content description.
            Text(
                text = product.shortDescription ?: "",
                modifier = Modifier
                    .padding(top = smallPadding, bottom = smallPadding),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start
            )
            // Equal bounds give one count through select_photos, for example minimum 20 and
            // maximum 20 yields one number. Different bounds, such as 20 and 40, fill both slots
            // of photos_min_max_count. String.format uses the device's default locale.
            Text(
                text = if (product.minimumImages == product.maximumImages) {
                    String.format(
                        stringResource(R.string.select_photos),
                        product.minimumImages
                    )
                } else {
                    String.format(
                        stringResource(R.string.photos_min_max_count),
                        product.minimumImages,
                        product.maximumImages
                    )
                },
                modifier = Modifier,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Start
            )
        }
        // The chevron has a null content description, so accessibility services treat it as
        // decoration, and the row text carries the meaning.
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterVertically),
            tint = colorResource(R.color.colorSystemGray)
        )
    }
}

/**
 * Full-screen centred spinner in the accent colour, with a loading message below it.
 */
@Composable
fun LoadingView() {
    val defaultPadding = dimensionResource(id = R.dimen.default_padding)
    val loadingIndicatorColor = colorResource(R.color.colorAccent)

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = loadingIndicatorColor
            )
            Text(
                text = stringResource(R.string.product_category_loading_message),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = defaultPadding),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * Generic confirm/cancel dialog with both buttons drawn as accent-coloured clickable text on a
 * rectangular shape. Tapping outside the dialog or pressing back triggers onDismissRequest, which
 * calls only onDismiss.
 */
@Composable
fun PopupDialog(
    title: String,
    text: String,
    confirmButtonText: String,
    dismissButtonText: String,
    onDismiss: () -> Unit,
    onContinue: () -> Unit
) {
    val defaultPadding = dimensionResource(id = R.dimen.default_padding)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val textColor = colorResource(R.color.colorAccent)
            Text(
                text = confirmButtonText,
                modifier = Modifier
                    .clickable {
                        // onContinue runs before onDismiss, so the caller's action happens first
                        // and the dialog is then closed through the same callback the cancel path
                        // uses. Callers therefore need not hide the dialog inside onContinue.
                        onContinue()
                        onDismiss()
                    }
                    .padding(defaultPadding),
                color = textColor
            )
        },
        dismissButton = {
            val textColor = colorResource(R.color.colorAccent)
            Text(
                text = dismissButtonText,
                modifier = Modifier
                    .clickable {
                        // The cancel button only dismisses; onContinue is never called on this
                        // path.
                        onDismiss()
                    }
                    .padding(defaultPadding),
                color = textColor
            )
        },
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Medium
            )
        },
        text = {
            Text(text = text)
        },
        shape = RectangleShape
    )
}

/**
 * Lists the sizes of the selected category (photo books, calendars) that the chosen pickup or
 * delivery service offers; a tap records the product and goes on to adding photos.
 */
class ChooseProductForCategoryActivity : BaseActivityKotlin() {

    /**
     * Created lazily on first access through the factory, which receives the SDK, the shared order
     * and the tracker. The viewModels delegate keeps the instance across configuration changes, so
     * the factory runs only when no instance exists yet.
     */
    private val viewModel: ChooseProductForCategoryViewModel by viewModels {
        ChooseProductForCategoryViewModel.provideFactory(getSdk(), sPrinticularOrder, tracker)
    }

    /**
     * Fixed screen name returned to the base class's analytics hook.
     */
    override fun getAnalyticsName(): String = "ChooseProductForCategory"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base activity has already restarted the app when its data is missing.
        if (!isAppReady) return

        // The same category value feeds both the view model and the top bar title below.
        val selectedCategory = GeneralUtils.getSelectedCategory(this)
        // Runs on every onCreate, so after a configuration change it is called again on the
        // retained view model with freshly read country, category, pickup flag and hidden ids.
        viewModel.initialize(
            getCurrentCountry().countryInfo,
            selectedCategory,
            GeneralUtils.isPickupOrder(this),
            FirebaseSettings.getHiddenProductIds(this)
        )
        // The Compose tree reads uiState on each composition, switching between the loading view
        // and the list whenever isLoading changes.
        setContent {
            val uiState = viewModel.uiState.value
            Scaffold(
                topBar = { ChooseProductForCategoryScreenTopBar(selectedCategory) { onBackPressed() } }
            ) { paddingValues ->
                if (uiState.isLoading) {
                    LoadingView()
                } else {
                    // Only the list receives the scaffold's padding values, which keep rows clear
                    // of the top bar.
                    LazyColumn(modifier = Modifier.padding(paddingValues)) {
                        // Rows are identified by position in availableProducts, as no key is
                        // supplied; an empty list simply shows the bare top bar.
                        items(uiState.availableProducts) { product ->
                            ProductListItem(product) { onProductSelected(product) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the chosen product in three places before navigating: the view model, the shared
     * order object and the stored product id, the last through GeneralUtils. All three writes
     * happen before startActivity, so they are finished before the next screen is launched.
     */
    private fun onProductSelected(product: IProduct) {
        viewModel.setSelectedProduct(product)
        sPrinticularOrder.selectedProduct = product
        GeneralUtils.setSelectedProductId(this, product.id)
        // The activity is not finished, so pressing back on the add-photos screen returns to this
        // list, where another product can be chosen and the three writes run again.
        startActivity(Intent(this, AddPhotosActivity::class.java))
    }
}
