package com.zenvatia.printicularandroid.util.configuration

import android.content.Context
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.analytics.AnalyticsInterface
import com.zenvatia.printicularandroid.extensions.getCurrentCountry
import com.zenvatia.printicularandroid.extensions.getPhotoGridLayoutVersion
import com.zenvatia.printicularandroid.model.CategoryRepository
import com.zenvatia.printicularandroid.screen.addphotos.EnumPhotoGridLayout
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.screen.choosecategory.model.CategoryScreenVariant
import com.zenvatia.printicularandroid.settings.AppSettings
import timber.log.Timber

/**
 * Reports each local setting once per process under LOCAL_CONFIG. Its key set is separate from
 * FirebaseSettings and has no reset.
 */
object LocalConfigurationSettings {
    private val SET_LOGGED_ITEM = HashSet<String>()
    private const val GA_CONFIGURATION = "Configuration"

    private fun logConfiguration(context: Context, key: String, result: String) {
        val logString = (key + "_" + result).replace("[-,.#]".toRegex(), "_")
        if (SET_LOGGED_ITEM.add(key)) {
            (context.applicationContext as PrinticularApplication).getAnalyticsTracker().logEvent(AnalyticsInterface.Category.CONFIGURATION,
                    AnalyticsInterface.SubCategory.LOCAL_CONFIG,
                    key,
                    result,
                    null)
            Timber.d("Configuration $logString")
        } else {
            Timber.d("Already logged: Configuration $logString")
        }
    }

    fun useStaggeredGridVariant(context: Context, sourceType: EnumSourceType): Boolean {
        val localConfiguration = LocalConfigurationEnum.STAGGERED_GRID_VARIANT
        // If there is an expiration date set up in LocalConfigurationEnum
        // and it is past the expiration date, return false
        if (localConfiguration.getExpirationDate() >= 0 && System.currentTimeMillis() > localConfiguration.getExpirationDate()) {
            return false
        }
        // Expiry and source type are checked before logging, so the layout is only reported for
        // WALL_ART while the setting is unexpired.
        if (sourceType !== EnumSourceType.WALL_ART) {
            return false
        }
        // The layout version is read from the "General" preferences file.
        val photoGridLayout = context.getSharedPreferences("General", Context.MODE_PRIVATE).getPhotoGridLayoutVersion()
        logConfiguration(context, localConfiguration.getKey(), photoGridLayout.name)
        return photoGridLayout === EnumPhotoGridLayout.STAGGERED
    }

    /**
     * Checks whether the category screen is enabled for the current country
     *
     * @param context context used to resolve the current country
     * @return the configured [CategoryScreenVariant] if the category screen is enabled,
     * otherwise [CategoryScreenVariant.NONE]
     */
    fun getDefaultCategoryScreenVariant(context: Context): CategoryScreenVariant {
        return if (AppSettings.isCategoryScreenEnabled(context.getCurrentCountry()))
            AppSettings.categoryScreenVariant
        else
            CategoryScreenVariant.NONE
    }

    /**
     * Checks whether there are categories stored for the current country
     *
     * @param context context used to resolve the current country
     * @return the configured [CategoryScreenVariant] if there are categories,
     * otherwise [CategoryScreenVariant.NONE]
     */
    fun getCurrentCategoryScreenVariant(context: Context): CategoryScreenVariant {
        val categories = CategoryRepository.getCategories(context.getCurrentCountry())
        // This depends only on categories stored for the country, not on whether the category
        // screen is enabled there, so it can differ from getDefaultCategoryScreenVariant.
        return if (categories.isNotEmpty())
            AppSettings.categoryScreenVariant
        else
            CategoryScreenVariant.NONE
    }
}
