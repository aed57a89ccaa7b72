/*
 * Formats a price either as localized currency for a given code or as a bare two-decimal number; a
 * null price formats as zero.
 */
package com.zenvatia.printicularandroid.util

import java.text.NumberFormat
import java.util.Currency

object CurrencyUtils {
    fun getFormattedPriceString(
            price: Double?,
            currency: String?,
            showCurrencySymbol: Boolean
    ): String {
        if (showCurrencySymbol) {
            val nf = NumberFormat.getCurrencyInstance()
            // The currency must be a valid ISO 4217 code, because Currency.getInstance rejects
            // anything else.
            nf.currency = Currency.getInstance(currency)
            return nf.format(price ?: 0.0)
        } else {
            // Uses the default locale, so 3.5 may print as "3.50" or "3,50".
            return String.format("%.2f", price ?: 0.0)
        }
    }
}
