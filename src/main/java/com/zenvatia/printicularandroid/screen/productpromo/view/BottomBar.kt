/*
 * A full-width accent button at the bottom of the product promo screen. It stays disabled while
 * loading or with no product. A click asks the view model for a line item and opens the template
 * editor on it.
 */
package com.zenvatia.printicularandroid.screen.productpromo.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.edittemplates.view.EditTemplateActivity
import com.zenvatia.printicularandroid.screen.productpromo.model.ProductPromoUiState
import com.zenvatia.printicularandroid.screen.productpromo.viewmodel.ProductPromoViewModel

/**
 * The promoted product's action: it puts the product in the cart and opens the editor on it.
 * Disabled until a product has loaded.
 */
@Composable
fun BottomBar(viewModel: ProductPromoViewModel, uiState: ProductPromoUiState) {
    // The context comes from the composition and is used to start the editor activity.
    val context = LocalContext.current
    val product = uiState.product
    // assignLineItem runs on each click before the product check. A negative order item index,
    // like a null product, leaves the screen where it is.
    Button(
        onClick = {
            val orderItemIndex = viewModel.assignLineItem()
            if (product != null && orderItemIndex >= 0) {
                // The editor opens on the first line item of the returned order item. It gets the
                // product's category id and id as strings and no file path.
                context.startActivity(
                    EditTemplateActivity.getIntent(
                        context = context,
                        orderItemIndex = orderItemIndex,
                        lineItemIndex = 0,
                        category = product.categoryId.toString(),
                        handle = product.id.toString(),
                        filePath = null
                    )
                )
            }
        },
        enabled = !uiState.isLoading && product != null,
        modifier = Modifier
            .fillMaxWidth()
            .padding(dimensionResource(R.dimen.double_padding)),
        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.colorAccent))
    ) {
        // The label comes from a string resource, so it follows the app's locale.
        Text(text = stringResource(R.string.product_promo_get_started))
    }
}
