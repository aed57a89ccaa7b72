/*
 * Shows one selectable option as a tinted icon above a bold, centred caption. Both switch between
 * the accent colour and the unselected colour based on the selected flag. It keeps no state and
 * handles no clicks; the caller supplies selected and attaches any behaviour through the modifier.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zenvatia.printicularandroid.R

@Composable
fun DeliveryPickupButton(
    modifier: Modifier,
    @DrawableRes iconId: Int,
    text: String,
    isSelected: Boolean
) {
    val smallPadding = dimensionResource(R.dimen.small_padding)
    val defaultPadding = dimensionResource(R.dimen.default_padding)

    // The caller's modifier comes first and the default padding is added after it, so a caller's
    // click area or size includes that padding.
    Column(
        modifier = modifier.padding(defaultPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ColorFilter.tint recolours every non-transparent pixel, so the drawable's own colours
        // are replaced by one flat colour that keeps the shape's alpha.
        val filter = if (isSelected) {
            ColorFilter.tint(colorResource(R.color.colorAccent))
        } else {
            ColorFilter.tint(colorResource(R.color.colorUnselected))
        }

        // The icon has no content description; only the caption text gives the option a readable
        // label.
        Image(
            painter = painterResource(iconId),
            contentDescription = null,
            modifier = Modifier.padding(smallPadding),
            contentScale = ContentScale.Crop,
            colorFilter = filter
        )

        val textColor = if (isSelected) {
            colorResource(R.color.colorAccent)
        } else {
            colorResource(R.color.colorUnselected)
        }

        // fillMaxWidth with centred alignment keeps the caption centred under the icon, even
        // across wrapped lines.
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = text,
            color = textColor,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
