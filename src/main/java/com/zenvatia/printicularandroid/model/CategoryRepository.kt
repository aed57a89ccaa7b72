package com.zenvatia.printicularandroid.model

import com.zenvatia.printicularandroid.settings.AppSettings
import com.zenvatia.printicularandroid.settings.CountrySettings

/**
 * The categories offered in a country, in the order they are shown.
 */
object CategoryRepository {
    fun getCategories(countrySettings: CountrySettings): List<CategoryListItem> =
        AppSettings.getCategoryList(countrySettings)
}
