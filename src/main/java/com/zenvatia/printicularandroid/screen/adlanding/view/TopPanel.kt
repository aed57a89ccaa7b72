/*
 * Composes the top of the ad landing screen: a full-width banner, then a centred row with
 * print-service text and an image. Values come from the loaded tab content when it is present.
 * When content is null, both images fall back to drawable resources and the text comes from
 * getDefaultPrintServiceText, chosen by isSameDay. The three padding sizes are read from dimension
 * resources and shared by the text and the image.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import coil3.compose.AsyncImage
import coil3.request.ImageRequest

import com.galvaren.core.extensions.isNotNullOrEmpty
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.adlanding.model.AdLandingTabContent

@Composable
fun TopPanel(
	selectedCategory: CategoryListItem,
	content: AdLandingTabContent?,
	@DrawableRes fallbackImageResId: Int,
	isSameDay: Boolean
) {
	// With null content both image slots are null, so the banner uses the category's drawable and
	// the row uses fallbackImageResId.
	val (bannerImage, printServiceImage, printServiceText) = if (content == null) {
		Triple(null, null, getDefaultPrintServiceText(isSameDay))
	} else {
		Triple(content.bannerImage, content.printServiceImage, content.printServiceText)
	}

	val doublePadding = dimensionResource(id = R.dimen.double_padding)
	val defaultPadding = dimensionResource(id = R.dimen.default_padding)
	val smallPadding = dimensionResource(id = R.dimen.small_padding)

	Column(
		modifier = Modifier.fillMaxWidth(),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		// If the category has no bannerImageResId, the return in the fallback branch exits
		// TopPanel entirely, so neither the print-service row nor the spacer is drawn.
		if (bannerImage != null) {
			// Banner Image
			AsyncImage(
				model = ImageRequest
					.Builder(LocalContext.current)
					.data(bannerImage.url)
					.build(),
				contentDescription = null,
				modifier = Modifier.fillMaxWidth(),
				contentScale = ContentScale.Crop
			)
		} else {
			// Fallback Banner Image
			Image(
				painter = painterResource(id = selectedCategory.adLandingPageInfo?.bannerImageResId ?: return),
				contentDescription = null,
				modifier = Modifier.fillMaxWidth(),
				contentScale = ContentScale.Crop
			)
		}

		// A fallbackImageResId of 0 means no fallback drawable, so without a remote image the row
		// is skipped.
		if (printServiceImage != null || fallbackImageResId != 0) {
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = defaultPadding),
				horizontalArrangement = Arrangement.Center,
				verticalAlignment = Alignment.CenterVertically
			) {
				// Null or empty text leaves only the image in the row, centred on its own.
				if (printServiceText.isNotNullOrEmpty()) {
					// Print service text
					Text(
						text = printServiceText,
						modifier = Modifier.padding(
							start = doublePadding,
							top = doublePadding,
							end = smallPadding,
							bottom = defaultPadding
						),
						textAlign = TextAlign.Center,
						style = MaterialTheme.typography.titleMedium
					)
				}

				// The image source depends on whether printServiceImage exists.
				if (printServiceImage != null) {
					AsyncImage(
						// Print service image
						model = ImageRequest
							.Builder(LocalContext.current)
							.data(printServiceImage?.url)
							.build(),
						contentDescription = null,
						modifier = Modifier.padding(
							start = smallPadding,
							top = defaultPadding,
							end = doublePadding
						)
					)
				} else {
					// Reached only when printServiceImage is null, so the check above
					// guarantees fallbackImageResId is non-zero.
					Image(
						// Fallback print service image
						painter = painterResource(id = fallbackImageResId),
						contentDescription = null,
						modifier = Modifier.padding(
							start = smallPadding,
							top = defaultPadding,
							end = doublePadding
						)
					)
				}
			}
		} else {
			// Keeps a gap below the banner when there is no row.
			Spacer(modifier = Modifier.height(doublePadding))
		}
	}
}

/**
 * Composable because stringResource reads resources through the composition.
 */
@Composable
private fun getDefaultPrintServiceText(isSameDay: Boolean): String {
	return if (isSameDay) {
		stringResource(R.string.same_day_pickup_at)
	} else {
		stringResource(R.string.home_delivery_by)
	}
}
