/*
 * String helpers that map a name to a category item, validate an email address and parse a color
 * without throwing.
 */
package com.zenvatia.printicularandroid.extensions

import androidx.compose.ui.graphics.Color
import com.zenvatia.printicularandroid.model.CategoryListItem
import timber.log.Timber
import java.util.regex.Pattern
import android.util.Patterns
import android.graphics.Color as AndroidColor

fun String.findEquivalentCategoryListItem(): CategoryListItem? {
    return CategoryListItem.values().find {
        // Exact, case-sensitive match; if two items share a name, the first in declaration order
        // wins.
        it.categoryNames.any { name -> name == this}
    }
}

// Besides Patterns.EMAIL_ADDRESS, also rejects addresses with a leading dot,
// consecutive dots or a dot right before '@'.
fun String.isValidEmailAddress(): Boolean {
    return this.isNotBlank() &&
            Patterns.EMAIL_ADDRESS.matcher(this).matches() &&
            !Pattern.compile("^\\.|\\.{2,}|\\.@").matcher(this).find()
}

fun String?.toSafeColor(): Color {
    // Null, empty or whitespace-only input returns Unspecified without attempting a parse.
    if (this.isNullOrBlank()) {
        return Color.Unspecified
    }
    return try {
        Color(AndroidColor.parseColor(this))
    } catch (e: IllegalArgumentException) {
        Timber.e(e, "ColorParsing: Invalid hex color string provided: $this")
        Color.Unspecified
    }
}
