/*
 * Renders one row of promo content: an optional 24dp icon chosen from the item's icon keyword,
 * followed by its text, both tinted with the lighter text colour. The keyword is matched against a
 * fixed set of strings, and an unknown or null keyword draws no icon, so the row starts with the
 * text.
 */
package com.zenvatia.printicularandroid.screen.productpromo.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galvaren.printicularsdk.model.jsonapi.content.ContentListItem
import com.zenvatia.printicularandroid.R

@Composable
fun ListItem(
    contentListItem: ContentListItem,
) {
    // The same dimension serves as the row's outer padding and as the gap between the icon and the
    // text.
    val padding = dimensionResource(id = R.dimen.default_padding)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(padding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        val color = colorResource(id = R.color.colorLighterText)
        val icon = contentListItem.icon
        // Matching is exact and case-sensitive, so "Delivery" or "high-quality" fall through to
        // null. "glow" reuses the high quality drawable, and a null icon key also reaches the else
        // branch.
        val painter = when (icon) {
            "delivery" -> painterResource(id = R.drawable.ic_delivery_info)
            "pickup" -> painterResource(id = R.drawable.ic_pickup_info)
            "size" -> painterResource(id = R.drawable.ic_product_size)
            "paper" -> painterResource(id = R.drawable.ic_paper_sizes)
            "high quality" -> painterResource(id = R.drawable.ic_high_quality)
            "glow" -> painterResource(id = R.drawable.ic_high_quality)
            "product" -> painterResource(id = R.drawable.ic_product)
            else -> null
        }
        // The Icon is emitted only when a keyword matched, so the row has no empty 24dp slot for
        // unmatched items.
        painter?.also {
            Icon(
                modifier = Modifier
                    .width(24.dp)
                    .height(24.dp),
                painter = it,
                contentDescription = null,
                tint = color
            )
        }
        // Null text shows as an empty string. The start padding still applies when no icon was
        // drawn, so the text is always indented by one default padding from the row's inner edge.
        Text(
            modifier = Modifier
                .padding(start = padding),
            text = contentListItem.text.orEmpty(),
            color = color,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
