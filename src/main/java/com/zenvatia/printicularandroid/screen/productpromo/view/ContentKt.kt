/*
 * Renders the product promo screen from the view model's UI state. A scaffold holds the top and
 * bottom bars, and its body shows a loading view while loading or, once content exists, a hero
 * image, title, message and a single-column list of items. A launched effect keyed on the state's
 * transform preloads that transform's loading-indicator image through a Coil-backed preloader.
 * When the state is neither loading nor holding content, the body stays empty.
 */
package com.zenvatia.printicularandroid.screen.productpromo.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.chooseproductforcategory.view.LoadingView
import com.zenvatia.printicularandroid.screen.productpromo.viewmodel.ProductPromoViewModel
import com.zenvatia.printicularandroid.service.imagepreloader.CoilPreloader
import com.zenvatia.printicularandroid.service.imagepreloader.IPreloader

@Composable
fun Content(
    viewModel: ProductPromoViewModel,
    onBackPressed: () -> Unit = {}
) {
    val uiState = viewModel.uiState.value
    val context = LocalContext.current

    // Preload the loading indicator image of the transform
    LaunchedEffect(uiState.transform) {
        // The effect reruns only when the transform changes, and a null transform skips
        // preloading.
        if (uiState.transform != null) {
            val preloader: IPreloader = CoilPreloader(context.applicationContext)
            // The first image whose mobile metadata marks it as the loading indicator is chosen;
            // if none matches, the empty-string fallback is still handed to the preloader.
            val imageUrl = uiState.transform?.images?.firstOrNull { element ->
                element.metaData?.mobileMetaData?.isLoadingIndicator == true
            }?.url ?: ""
            // The density converts 150 dp to pixels, e.g. density 2.75 gives 412.5, which toInt
            // truncates to 412 for both width and height.
            val density = context.resources.displayMetrics.density
            preloader.preloadUrl(
                url = imageUrl,
                widthPixels = (density * 150).toInt(),
                heightPixels = (density * 150).toInt()
            )
        }
    }

    Scaffold(
        topBar = { ProductPromoScreenTopBar(viewModel, onBackPressed) },
        bottomBar = { BottomBar(viewModel, uiState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Loading wins over content, so stale content is hidden while a reload runs.
            if (uiState.isLoading) {
                LoadingView()
            } else if (uiState.content != null) {
                val horizontalPadding = dimensionResource(R.dimen.double_padding)
                val lighterTextColor = colorResource(R.color.colorLighterText)

                // The non-null assertions rely on the branch check above, made on the same
                // captured uiState.
                HeroImage(uiState.content!!)

                Text(
                    text = uiState.content!!.title ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontalPadding),
                    textAlign = TextAlign.Start,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )

                Text(
                    text = uiState.content!!.message ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = horizontalPadding, end = horizontalPadding),
                    color = lighterTextColor,
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodyMedium
                )

                // A fixed single column makes the grid lay items out like a vertical list.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(1), // Single column layout
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The list is captured once, so the count and the index lookups read the same
                    // list.
                    val listItem = uiState.content?.listItems

                    // A null list yields zero items rather than failing.
                    items(listItem?.size ?: 0) { index ->
                        listItem?.get(index)?.let { item ->
                            ListItem(item)
                        }
                    }
                }
            }
        }
    }
}
