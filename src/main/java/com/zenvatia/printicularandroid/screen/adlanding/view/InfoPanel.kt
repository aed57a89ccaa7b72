/*
 * Renders the ad landing screen's info panel as a left-aligned column: an optional bold title, an
 * optional message, then icon-and-text rows drawn by ListItem. Rows come from the tab content when
 * it has them; otherwise two rows are built from the selected category's landing info. If both are
 * absent, no rows are drawn. Title and message colours pass through toSafeColor.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.galvaren.printicularsdk.model.jsonapi.content.ContentListItem
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.extensions.toSafeColor
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.adlanding.model.AdLandingTabContent
import com.zenvatia.printicularandroid.screen.productpromo.view.ListItem

/**
 * With null content, neither title nor message is shown, so the panel holds at most the two
 * fallback rows.
 */
@Composable
fun InfoPanel(
    selectedCategory: CategoryListItem,
    content: AdLandingTabContent?
) {
    // Without tab content, fall back to the category's quality and paper size info
    val listItems = content?.listItems ?: selectedCategory.adLandingPageInfo?.let { info ->
        listOf(
            ContentListItem().apply {
                icon = "high quality"
                // stringResource works only during composition, so this fallback list is built
                // again on each recomposition rather than kept.
                text = stringResource(info.qualityInfoResId)
            },
            ContentListItem().apply {
                icon = "paper"
                text = stringResource(info.paperSizeInfoResId)
            }
        )
    }
    val defaultPadding = dimensionResource(id = R.dimen.default_padding)
    val doublePadding = dimensionResource(id = R.dimen.double_padding)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = doublePadding,
                end = doublePadding,
                bottom = doublePadding,
                top = 0.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Inside let, content is known to be non-null, so the title colour is read from the same
        // tab content.
        content?.title?.let { title ->
            Text(
                text = title,
                color = content.titleColor.toSafeColor(),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Left
            )
        }
        // The vertical padding applies even when no title precedes the message.
        content?.message?.let { message ->
            Text(
                message,
                modifier = Modifier.padding(
                    start = 0.dp,
                    end = 0.dp,
                    top = defaultPadding,
                    bottom = defaultPadding
                ),
                color = content.messageColor.toSafeColor(),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Left
            )
        }
        // An empty listItems in the tab content is not null, so the fallback rows are skipped and
        // no rows show.
        listItems?.forEach { listItem ->
            ListItem(contentListItem = listItem)
        }
    }
}
