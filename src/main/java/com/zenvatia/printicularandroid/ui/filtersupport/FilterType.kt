/*
 * Each row of matrixValues gives one output channel (red, green, blue, alpha) as a weighted sum of
 * the input R, G, B and A, plus the fifth value as an offset on the 0–255 scale. Every alpha row
 * here leaves alpha unchanged. title is the string resource shown for the filter.
 */
package com.zenvatia.printicularandroid.ui.filtersupport

import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.R

/**
 * Colour filters for photos, in the order they are offered (the first is no filter). Each is a
 * 4x5 colour matrix as android.graphics.ColorMatrix takes it; the names match the product setting
 * defaultImageFilter.
 */
enum class FilterType(@StringRes val title: Int, val matrixValues: FloatArray) {
    NONE(
        R.string.filter_none, floatArrayOf(
            1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    /**
     * The weights in each row sum to 1, so all three channels get the same grey level and white
     * stays white.
     */
    BLACK_AND_WHITE(
        R.string.filter_black_and_white, floatArrayOf(
            0.2126f, 0.7152f, 0.0722f, 0f, 0f,
            0.2126f, 0.7152f, 0.0722f, 0f, 0f,
            0.2126f, 0.7152f, 0.0722f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    /**
     * Stretches each channel by 1.5 around mid-grey: 127.5 maps to 1.5 × 127.5 − 63.75 = 127.5,
     * while 200 maps to 236.25.
     */
    HIGH_CONTRAST(
        R.string.filter_high_contrast, floatArrayOf(
            1.5f, 0f, 0f, 0f, -63.75f,
            0f, 1.5f, 0f, 0f, -63.75f,
            0f, 0f, 1.5f, 0f, -63.75f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    SEPIA(
        R.string.filter_sepia, floatArrayOf(
            0.393f, 0.769f, 0.189f, 0f, 0f,
            0.349f, 0.686f, 0.168f, 0f, 0f,
            0.272f, 0.534f, 0.131f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    /**
     * Multiplies red by 1.1 and blue by 0.9, so channels at 200 become 220 and 180.
     */
    WARM(
        R.string.filter_warm, floatArrayOf(
            1.1f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 0.9f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    COOL(
        R.string.filter_cool, floatArrayOf(
            0.9f, 0f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1.1f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    /**
     * Adds 20 to red and takes 20 from blue. ColorMatrix clamps results that fall outside 0 to
     * 255.
     */
    SIMPLE_WARM(
        R.string.filter_simple_warm, floatArrayOf(
            1f, 0f, 0f, 0f, 20f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, -20f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    SIMPLE_COOL(
        R.string.filter_simple_cool, floatArrayOf(
            1f, 0f, 0f, 0f, -20f,
            0f, 1f, 0f, 0f, 0f,
            0f, 0f, 1f, 0f, 20f,
            0f, 0f, 0f, 1f, 0f
        )
    ),
    /**
     * The weights in each row sum to 1, so greys pass through unchanged while colours move away
     * from them.
     */
    BOOST(
        // Saturation 1.4 around the luminance weights.
        R.string.filter_boost, floatArrayOf(
            1.3149f, -0.2863f, -0.0286f, 0f, 0f,
            -0.0851f, 1.1137f, -0.0286f, 0f, 0f,
            -0.0851f, -0.2863f, 1.3714f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    );
}
