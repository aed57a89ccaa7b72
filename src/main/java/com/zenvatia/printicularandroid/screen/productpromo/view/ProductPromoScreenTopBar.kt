/*
 * Builds the product promo screen's top app bar, with a title read from the view model's current
 * UI state and a back arrow that calls the supplied callback. The title is read from uiState.value
 * each time the title slot composes, and a null title shows as empty text. If no callback is
 * passed, the default lambda makes the back button do nothing.
 */
package com.zenvatia.printicularandroid.screen.productpromo.view

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.productpromo.viewmodel.ProductPromoViewModel

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductPromoScreenTopBar(
    viewModel: ProductPromoViewModel,
    onBackPressed: () -> Unit = {},
) {
    // Applied on all four sides of the title text, on top of the bar's own title placement.
    val doublePadding = dimensionResource(id = R.dimen.double_padding)
    TopAppBar(
        title = {
            viewModel.uiState.value.title.orEmpty().also {
                Text(
                    modifier = Modifier
                        .padding(doublePadding),
                    text = it,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Medium
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = { onBackPressed() }) {
                // The null content description gives accessibility services no label for the back
                // button.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null
                )
            }
        }
    )
}
