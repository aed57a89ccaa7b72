/*
 * Renders one clickable grid cell for a category list: a square, rounded, cropped image above a
 * centered title. When the item has an image URI, Coil loads it remotely. Otherwise the category's
 * bundled drawable is used. The title prefers the category's string resource and falls back to the
 * item's own title. A preview shows both image paths.
 */
package com.zenvatia.printicularandroid.screen.choosecategory2.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import coil3.compose.AsyncImage
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.choosecategory2.model.ListItem

@Composable
fun GridItem(
    listItem: ListItem,
    onClick: () -> Unit
) {
    // The same padding surrounds the whole cell and again the title, so the title sits further
    // from the image and the cell edge.
    val padding = dimensionResource(R.dimen.default_padding)

    // Because clickable comes before padding, the padded edge is also tappable, and the bounded
    // ripple stays inside the cell.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = onClick
            )
            .padding(padding)
    ) {
        // Both image branches share this modifier, so remote and bundled images get the same
        // square box. aspectRatio(1f) makes the height equal the width.
        val imageModifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(dimensionResource(R.dimen.corner_radius_large)))

        // A non-null URI takes precedence over the category drawable. The placeholder shows until
        // the remote image loads.
        if (listItem.imageUri != null) {
            AsyncImage(
                model = listItem.imageUri,
                placeholder = painterResource(R.drawable.img_placeholder),
                contentDescription = listItem.description,
                modifier = imageModifier,
                contentScale = ContentScale.Crop
            )
        } else {
            // Used only when imageUri is null. The content description follows the same
            // resource-then-title rule as the visible title.
            Image(
                modifier = imageModifier,
                painter = painterResource(listItem.categoryListItem.imageResId),
                contentDescription = if (listItem.categoryListItem.nameResId != 0) stringResource(listItem.categoryListItem.nameResId) else listItem.title,
                contentScale = ContentScale.Crop
            )
        }


        // A nameResId of 0 means no resource, since Android never assigns 0 as a resource ID. For
        // example, nameResId 0 with title "Photo Prints" shows "Photo Prints", and a null title
        // shows an empty string.
        val title = if (listItem.categoryListItem.nameResId != 0) {
            stringResource(listItem.categoryListItem.nameResId)
        } else (listItem.title ?: "")

        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@PreviewLightDark
@Composable
private fun GridItemPreview() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(dimensionResource(R.dimen.default_padding))
    ) {
        // This item has a URI, so it exercises the AsyncImage branch.
        GridItem(
            listItem = ListItem(
                id = "0",
                title = "Photo Prints",
                description = "Photo Prints",
                imageUri = "https://images.example/prints.png",
                categoryListItem = CategoryListItem.PHOTO_PRINTS
            ),
            onClick = {}
        )
        // This item has no URI or title, so it exercises the drawable fallback.
        GridItem(
            listItem = ListItem(
                id = "0",
                categoryListItem = CategoryListItem.PHOTO_PRINTS
            ),
            onClick = {}
        )
    }
}
