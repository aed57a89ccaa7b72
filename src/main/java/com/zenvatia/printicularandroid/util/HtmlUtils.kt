/*
 * Converts HTML text to a Spanned in compact mode for display.
 */
package com.zenvatia.printicularandroid.util

import android.text.Html
import android.text.Spanned

object HtmlUtils {
    fun compatFromString(string: String): Spanned =
        Html.fromHtml(string, Html.FROM_HTML_MODE_COMPACT)
}
