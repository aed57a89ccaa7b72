package com.zenvatia.printicularandroid.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import java.io.Serializable

/**
 * What the ad landing page shows for a category: quality and paper size notes and a banner.
 */
data class AdLandingPageInfo(
    @StringRes val qualityInfoResId: Int,
    @StringRes val paperSizeInfoResId: Int,
    @DrawableRes val bannerImageResId: Int?
) : Serializable
