/*
 * Supplies the app's per-country settings by overriding the IAppSettings defaults: the category
 * screen is on for both countries, a grid variant is used, each country has a fixed category list,
 * logos are US-only, and pickup depends on the product. Callers pass the current CountrySettings,
 * and most methods switch on it. isCategoryScreenEnabled and getCategoryList have no else branch,
 * so a new enum constant must be added there before the code compiles; the logo methods fall back
 * to null instead.
 */
package com.zenvatia.printicularandroid.settings

import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.model.CategoryListItem.*
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant

object AppSettings : IAppSettings {
    /**
     * Returns true for both current countries, so the IAppSettings default of false is never
     * reached through this object.
     */
    override fun isCategoryScreenEnabled(currentCountry: CountrySettings): Boolean =
            when (currentCountry) {
                CountrySettings.UNITED_STATES_OF_AMERICA, CountrySettings.CANADA -> true
            }

    override val categoryScreenVariant = CategoryScreenVariant.GRID

    /**
     * Items come back in exactly this order. The US and Canada share PHOTO_PRINTS, PHOTO_BOOKS,
     * CANVAS, PHOTO_MUGS and WALL_ARTS, but each country also has items the other lacks.
     */
    override fun getCategoryList(currentCountry: CountrySettings): List<CategoryListItem> =
            when (currentCountry) {
                CountrySettings.UNITED_STATES_OF_AMERICA -> listOf(
                        PHOTO_PRINTS,
                        PHOTO_BOOKS,
                        CANVAS,
                        POSTERS,
                        PRINT_PANELS,
                        WALL_ARTS,
                        CARDS,
                        COASTERS,
                        PHOTO_MUGS,
                        MAGNETS,
                        PUZZLE,
                )
                CountrySettings.CANADA -> listOf(
                        PHOTO_PRINTS,
                        PHOTO_BOOKS,
                        CANVAS,
                        PHOTO_MUGS,
                        RETRO_PRINTS,
                        WALL_ARTS,
                        BARBIE,
                        HOT_WHEELS,
                        NBA,
                        WALL_DECOR,
                        KEEPSAKES,
                        ORNAMENT,
                )
            }

    /**
     * Only the US gets a left logo. The string is a key that IAppSettings.getResourceId maps to a
     * drawable, here logo_photo_prints_plus.
     */
    override fun getLeftLogo(currentCountry: CountrySettings): String? =
            when (currentCountry) {
                CountrySettings.UNITED_STATES_OF_AMERICA -> IAppSettings.PHOTO_PRINTS_PLUS
                else -> null
            }

    override fun getRightLogo(currentCountry: CountrySettings): String? =
            when (currentCountry) {
                CountrySettings.UNITED_STATES_OF_AMERICA -> IAppSettings.CVS
                else -> null
            }

    /**
     * currentCountry is ignored: pickup is allowed for every category except the six listed. For
     * example, CANVAS returns true and PHOTO_MUGS returns false in either country.
     */
    override fun isPickupAvailable(categoryListItem: CategoryListItem, currentCountry: CountrySettings): Boolean =
            categoryListItem != PHOTO_BOOKS
                    && categoryListItem != PUZZLE
                    && categoryListItem != COASTERS
                    && categoryListItem != RETRO_PRINTS
                    && categoryListItem != PHOTO_MUGS
                    && categoryListItem != MAGNETS

    override val isPostalCodeSearchEnabled = true
}
