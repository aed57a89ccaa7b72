/*
 * Draws a full-width app bar for the ad landing screen. A shadowed Surface holds one Row with the
 * category name on the left and a small, light label from the toolbar_version_name string resource
 * on the right.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.zenvatia.printicularandroid.R

@Composable
fun AdLandingScreenTopBar(categoryName: String) {
    val smallElevation = dimensionResource(id = R.dimen.small_elevation)
    val defaultPadding = dimensionResource(id = R.dimen.default_padding)
    val doublePadding = dimensionResource(id = R.dimen.double_padding)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shadowElevation = smallElevation
    ) {
        // statusBarsPadding insets only the Row, so the Surface and its shadow still extend behind
        // the status bar while the texts stay below it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width left after the label is measured, which keeps
            // the label pinned to the right edge; a long name wraps instead.
            Text(
                modifier = Modifier
                    .weight(1f)
                    .padding(doublePadding),
                text = categoryName,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleLarge
            )

            Text(
                modifier = Modifier.padding(end = defaultPadding),
                text = stringResource(R.string.toolbar_version_name),
                fontWeight = FontWeight.Light,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}
