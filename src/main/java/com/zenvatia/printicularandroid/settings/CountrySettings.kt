/*
 * Enumerates the supported countries, each bundling country info, currency settings and a default
 * print-service configuration. Code with no chosen country uses defaultCountryEnum, which is
 * always the US.
 */
package com.zenvatia.printicularandroid.settings

enum class CountrySettings(override val countryInfo: CountryInfo,
                           override val currencySettings: CurrencySettings,
                           override val defaultPrintServiceSettings: IPrintServiceSettings) : ICountrySettings {
    UNITED_STATES_OF_AMERICA(
            CountryInfo.US,
            CurrencySettings.US,
            PrintServiceSettings(true, true, 2, true, 21)
    ),
    CANADA(
            CountryInfo.CA,
            CurrencySettings.CA,
            PrintServiceSettings(false, false, null, true, 38)
    );

    companion object {
        val defaultCountryEnum: CountrySettings
            get() = UNITED_STATES_OF_AMERICA
    }
}
