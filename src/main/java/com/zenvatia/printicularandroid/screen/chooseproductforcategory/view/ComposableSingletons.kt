/*
 * Holds one composable lambda that draws a back-arrow icon tinted with the colorSystemGray
 * resource, kept in a private field; the nested object exposes that same lambda to the rest of the
 * module through an internal getter.
 */
package com.zenvatia.printicularandroid.screen.chooseproductforcategory.view

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.colorResource
import com.zenvatia.printicularandroid.R

/**
 * Cached composable lambdas used by the choose-product-for-category screen.
 */
public object ComposableSingletons {
    // Back navigation icon
    private val `lambda-927764205`: @Composable () -> Unit =  {
        Icon(
            painter = rememberVectorPainter(Icons.Default.ArrowBack),
            contentDescription = "Back",
            tint = colorResource(R.color.colorSystemGray)
        )
    }

    public object ChooseProductForCategoryActivity {
        /**
         * The getter reads the outer field on every access, so each caller receives the one stored
         * lambda instance.
         */
        internal val `lambda-927764205`: @Composable ()-> Unit
            get() = ComposableSingletons.`lambda-927764205`
    }
}
