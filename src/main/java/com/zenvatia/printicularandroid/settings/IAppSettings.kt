/*
 * Defines the app settings contract with defaults that switch features off: no category screen, no
 * categories, no logos, no postal code search and variant NONE. Pickup and delivery default to
 * allowed. Implementations such as AppSettings override only what differs. The logo methods return
 * string keys from the companion object, and getResourceId turns such a key into a drawable
 * resource id.
 */
package com.zenvatia.printicularandroid.settings

import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant

interface IAppSettings {
    fun isPickupAvailable(categoryListItem: CategoryListItem, currentCountry: CountrySettings) = true
    fun isDeliveryAvailable(categoryListItem: CategoryListItem, currentCountry: CountrySettings) = true
    fun isCategoryScreenEnabled(currentCountry: CountrySettings): Boolean = false
    val isPostalCodeSearchEnabled get() = false
    fun getCategoryList(currentCountry: CountrySettings): List<CategoryListItem> = listOf()
    fun getLeftLogo(currentCountry: CountrySettings): String? = null
    fun getRightLogo(currentCountry: CountrySettings): String? = null
    /**
     * Matching is exact against the companion keys. null or any other string, such as "CVS" in
     * capitals, returns 0 instead of a drawable id.
     */
    fun getResourceId(name: String?): Int {
        return when (name) {
            PHOTO_PRINTS_NOW -> R.drawable.logo_photo_prints_now
            CVS -> R.drawable.logo_cvs_pharmacy
            PRINTICULAR -> R.drawable.logo_printicular
            WALGREENS -> R.drawable.logo_walgreens_red
            WAREHOUSE_STATIONARY -> R.drawable.logo_warehouse_stationery_blue
            PHOTO_PRINTS_PLUS -> R.drawable.logo_photo_prints_plus
            FUJIFILM -> R.drawable.logo_fujifilm_black
            PIC_PRINT -> R.drawable.logo_picprint
            else -> 0
        }
    }
    val categoryScreenVariant get() = CategoryScreenVariant.NONE

    /**
     * Both the logo getters and getResourceId refer to these constants, so changing a value here
     * keeps the two sides in step.
     */
    companion object {
        const val PHOTO_PRINTS_PLUS = "photo-prints-plus"
        const val PHOTO_PRINTS_NOW = "photo-prints-now"
        const val CVS = "cvs"
        const val WAREHOUSE_STATIONARY = "warehouse-stationery"
        const val WALGREENS = "walgreens"
        const val FUJIFILM = "fujifilm"
        const val PRINTICULAR = "printicular"
        const val PIC_PRINT = "pic-print"
    }

}
