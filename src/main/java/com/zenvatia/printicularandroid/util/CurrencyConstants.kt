package com.zenvatia.printicularandroid.util

/**
 * Holds currency code strings in the ISO 4217 form that java.util.Currency accepts.
 */
object CurrencyConstants {
    const val USD = "USD"
}
