/*
 * Shows a dialog's image across the full width, with its height taken from the reported image
 * dimensions when they give a usable ratio.
 */
package com.zenvatia.printicularandroid.screen.productpromo.view

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.galvaren.printicularsdk.model.jsonapi.content.ContentDialog

@Composable
fun HeroImage(
    content: ContentDialog,
) {
    val url = content.image?.url
    val width = content.image?.width?.toFloat() ?: 0f
    val height = content.image?.height?.toFloat() ?: 0f
    // Missing dimensions become 0, so this can be NaN (0/0) or infinity (1200/0); a 1200x800 image
    // gives 1.5.
    val ratio = width / height

    // The aspect ratio applies only when the ratio is positive and finite, so bad or missing sizes
    // leave the height to the loaded image instead of failing.
    AsyncImage(
        model = url, //loaded lazily
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .then(if (ratio > 0f && ratio.isFinite()) Modifier.aspectRatio(ratio) else Modifier)
            .wrapContentHeight(),
        contentScale = ContentScale.Crop
    )
}
