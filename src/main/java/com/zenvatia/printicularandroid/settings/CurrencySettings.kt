package com.zenvatia.printicularandroid.settings

/**
 * The ISO 4217 currency prices are shown in for a country.
 */
enum class CurrencySettings(val currency: String?) {
    US("USD"),
    CA("CAD")
}
