package com.zenvatia.printicularandroid.settings

/**
 * What the app knows about a country it serves: the country itself, its currency and the print
 * service settings used until the user picks others.
 */
interface ICountrySettings {
    val countryInfo: CountryInfo
    val currencySettings: CurrencySettings
    val defaultPrintServiceSettings: IPrintServiceSettings
}
