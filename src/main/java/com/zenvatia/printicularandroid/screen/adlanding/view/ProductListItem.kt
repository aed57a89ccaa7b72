/*
 * Draws one product as a horizontal row: a square thumbnail on the left and, beside it, the
 * product's short description over a "buy now" button. The thumbnail URL is the first product
 * image whose mobile metadata marks it as a thumbnail. The padding and corner sizes are read from
 * dimension resources once at the top and shared by both children. Only the button's tap is passed
 * to the caller through onClick; the rest of the row takes no clicks.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ripple
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

/**
 * Component that represents a product list item
 * @param product The product to be displayed
 * @param onClick The callback for click event on the buy now button
 */
@Composable
fun ProductListItem(
    product: IProduct,
    onClick: () -> Unit
) {

    // These resource values are read once here and reused below, so a single dimen resource change
    // resizes every spot that uses it.
    val smallPadding = dimensionResource(id = R.dimen.small_padding)
    val defaultPadding = dimensionResource(id = R.dimen.default_padding)
    val doublePadding = dimensionResource(id = R.dimen.double_padding)
    val cornerRadiusSmall = dimensionResource(id = R.dimen.corner_radius_small)
    val cornerRadiusLarge = dimensionResource(id = R.dimen.corner_radius_large)

    // The Row asks for Alignment.Top, but both children override it with CenterVertically, so the
    // image and text column end up centred on each other.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = doublePadding,
                top = defaultPadding,
                end = doublePadding,
                bottom = defaultPadding
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // The image takes 35% of the row's width after the row's own padding, and aspectRatio(1f)
        // makes its height equal to that width. For example, 300dp of inner width gives a 105dp by
        // 105dp square.
        AsyncImage(
            model = product.productImages?.find {
                // find returns the first matching image. The test is `== true` because the
                // metadata chain is nullable, so an image with missing metadata counts as no
                // match. If there are no images or no match, the model falls back to the empty
                // string.
                it.productImageMetaData?.mobileMetaData?.isThumbnail == true
            }?.thumbnailUrl ?: "",
            contentDescription = product.shortDescription ?: "",
            modifier = Modifier
                .fillMaxWidth(fraction = 0.35f)
                .align(Alignment.CenterVertically)
                .aspectRatio(ratio = 1f)
                .background(
                    color = colorResource(id = R.color.colorBackground),
                    shape = RoundedCornerShape(cornerRadiusLarge)
                )
                .clip(RoundedCornerShape(cornerRadiusLarge)),
            placeholder = painterResource(id = R.drawable.img_placeholder),
            contentScale = ContentScale.Fit,
        )

        // weight(1f) gives the column whatever width is left after the image takes its 35%, so
        // long descriptions wrap inside the column instead of pushing the row wider.
        Column(
            modifier = Modifier
                .weight(weight = 1f)
                .align(Alignment.CenterVertically)
                .padding(
                    start = doublePadding,
                    end = doublePadding
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // A null description is shown as an empty string, so this text slot is always laid
            // out.
            Text(
                text = product.shortDescription ?: "",
                modifier = Modifier
                    .padding(
                        top = smallPadding,
                        bottom = smallPadding
                    ),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium
            )

            // remember keeps the same interaction source across recompositions, so the button's
            // pressed state and ripple carry over from one redraw to the next.
            val onClickActionInteractionSource = remember {
                MutableInteractionSource()
            }

            // Modifier order matters on this button. The first padding stays outside the clickable
            // area. The clickable, background and inner padding that follow together form the
            // tappable, coloured box, so the ripple and the accent fill cover the same region
            // around the label.
            Text(
                modifier = Modifier
                    .padding(
                        top = smallPadding,
                        bottom = smallPadding
                    )
                    .clickable(
                        interactionSource = onClickActionInteractionSource,
                        indication = ripple(
                            bounded = true
                        ),
                        onClick = onClick
                    )
                    .background(
                        color = colorResource(id = R.color.colorAccent),
                        shape = RoundedCornerShape(cornerRadiusSmall)
                    )
                    .padding(
                        start = doublePadding,
                        top = defaultPadding,
                        end = doublePadding,
                        bottom = defaultPadding
                    ),
                text = stringResource(id = R.string.buy_now),
                color = colorResource(id = R.color.colorPrimary),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodySmall
            )

        }


    }

}
