/*
 * Gives the store-search screen its geocoding, postal-code and print-service operations by handing
 * each call to the Android context, extension functions or utility objects. A search goes either
 * to postal-code lookup or to address lookup, and the result comes back as a Single that emits a
 * Location. Postal-code detection reads one regex per country from an asset properties file.
 * setTargetPrintService builds its candidate list with getAvailablePickupPrintServices.
 * getRetailerIds reads the application-wide order, not an order passed in.
 */
package com.zenvatia.printicularandroid.screen.storesearch.model

import android.content.Context
import android.location.Location
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.galvaren.printicularsdk.model.jsonapi.base.UserFlowType
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.extensions.currentCountry
import com.zenvatia.printicularandroid.extensions.getPostalCodeSearchKeywordWithCountryCode
import com.zenvatia.printicularandroid.extensions.getSearchKeywordWithCountryCode
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.storesearch.GeocodingHelperKotlin
import com.zenvatia.printicularandroid.screen.storesearch.StoreSearchContract
import com.zenvatia.printicularandroid.util.GeneralUtils
import com.zenvatia.printicularandroid.util.PrintServiceUtils
import com.zenvatia.printicularandroid.util.PromoUtils
import io.reactivex.Single
import java.io.IOException
import java.util.Properties
import java.util.regex.Pattern
import org.chromium.net.CronetEngine

class GeocoderService(
    val context: Context,
    val region: IClientRegion,
    val engine: CronetEngine
) : StoreSearchContract.GeocoderServices {

    /**
     * A new GeocodingHelperKotlin is created on each call. isPostalCode picks the postal-code
     * lookup over the free-text address lookup.
     */
    override fun search(keyword: String, isPostalCode: Boolean): Single<Location> {
        return if (isPostalCode) {
            GeocodingHelperKotlin(context = context, engine = engine).searchPostalCode(keyword = keyword)
        } else {
            GeocodingHelperKotlin(context = context, engine = engine).searchAddress(keyword = keyword)
        }
    }

    override fun getSearchKeywordWithCountryCode(keyword: String): String = context.getSearchKeywordWithCountryCode(keyword)

    override fun getPostalCodeSearchKeywordWithCountryCode(keyword: String): String = context.getPostalCodeSearchKeywordWithCountryCode(keyword)

    /**
     * The keyword must match the country's regex in full (matches, not find), so "12345 Main"
     * fails against a five-digit pattern. The asset is opened and parsed again on every call.
     */
    override fun isPostalCode(keyword: String): Boolean {
        val country = context.currentCountry.countryInfo.countryCode
        // For the ROW (Rest of World), PostCode validation is not required
        if ("ROW".equals(country, true)) {
            return false
        }

        // If the asset cannot be opened or read, the IOException is printed and the keyword is
        // treated as not being a postal code.
        try {
            val properties = Properties()
            // use closes the asset stream once loading finishes, even if load throws.
            context.assets.open("postalCodeData.properties").use { properties.load(it) }
            val regex = properties.getProperty(country)
            val pattern = Pattern.compile(regex)
            return pattern.matcher(keyword).matches()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    override fun getString(text: Int): String {
        return context.getString(text)
    }

    /**
     * This is true only when the region's user flow is PRODUCT_FIRST.
     */
    override fun shouldSearchStoreOnly(): Boolean {
        return region.userFlow == UserFlowType.PRODUCT_FIRST
    }

    /**
     * This returns null when the shared order has no print service settings.
     */
    override fun getRetailerIds(): String? {
        return PrinticularApplication.getPrinticularOrder().printServiceSettings?.retailerIds
    }

    /**
     * Entries whose printService is null are dropped. A null collection gives an empty list.
     */
    override fun getAvailablePickupPrintServices(printicularOrder: PrinticularOrder): List<IPrintService> {
        val clientRegionPrintServices = printicularOrder.selectedRegion.clientRegionPrintServices
        return if (clientRegionPrintServices != null) {
            return clientRegionPrintServices.mapNotNull { it.printService }
        } else emptyList()
    }

    override fun shouldEnableContent(promoUtils: PromoUtils, printicularOrder: PrinticularOrder, printService: IPrintService?): Boolean {
        return promoUtils.shouldEnableContent(context, printicularOrder.content, printService)
    }

    override fun checkAvailableProducts(printService: IPrintService, product: IProduct, store: IStore): Boolean? {
        return PrintServiceUtils.filterValidPrice(context.currentCountry, printService, product, store)
    }

    override fun saveStoreAsFavour(store: IStore) {
        GeneralUtils.saveStoreAsFavour(context, store)
    }

    /**
     * The store's print service id is converted to Int. The fallback is 0 when the store has no
     * print service or the id is null.
     */
    override fun setTargetPrintService(printicularOrder: PrinticularOrder, store: IStore) {
        PrintServiceUtils.setTargetPrintService(
            printicularOrder,
            getAvailablePickupPrintServices(printicularOrder),
            store.printService?.id?.toInt() ?: 0
        )
    }
}
