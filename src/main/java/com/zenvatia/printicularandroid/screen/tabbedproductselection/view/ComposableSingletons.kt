/*
 * Holds one composable lambda that draws a back-arrow icon, which mirrors automatically in
 * right-to-left layouts, is tinted with the system gray colour resource and is labelled "Back" for
 * accessibility.
 */
package com.zenvatia.printicularandroid.screen.tabbedproductselection.view

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.colorResource
import com.zenvatia.printicularandroid.R

internal object ComposableSingletons {
    val lambda1360422286: @Composable () -> Unit = {
        Icon(
            painter = rememberVectorPainter(image = Icons.AutoMirrored.Filled.ArrowBack),
            contentDescription = "Back",
            tint = colorResource(R.color.colorSystemGray)
        )
    }
}
