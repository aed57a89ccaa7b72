/*
 * Picks a ButtonSettings entry for delivery or pickup from a country code, a numeric print service
 * id and an optional store. getPickupSettings switches on the print service id first. A few ids
 * defer to private helpers that inspect the store's retailerId, name or storeType, and unknown ids
 * fall back to a country-based default. Country codes compare case-insensitively, so "us" and "US"
 * give the same result. A null store is accepted everywhere, and each helper then takes its
 * non-store-specific branch.
 */
package com.zenvatia.printicularandroid.settings

import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import java.util.Locale

object ButtonResolver {

    private const val COUNTRY_CODE_US = "US"
    private const val COUNTRY_CODE_GB = "GB"
    private const val COUNTRY_CODE_NZ = "NZ"
    private const val TEDS = "TEDS"
    private const val TEDS_PHOTO = "tedsphoto"
    private const val DR = "DR"
    private const val NAVARRO = "NAVARRO"
    private const val LOBLAWS = "loblaws"
    private const val STAPLES = "staples"
    private const val FUJI_FILM_CA = "fujifilmca"
    private const val GETPIX_CA = "getpixca"

    /**
     * Only New Zealand gets its own delivery buttons; any other code, including an empty one, gets
     * DEFAULT_DELIVERY.
     */
    fun getDeliverySettings(countryCode: String) =
            when {
                COUNTRY_CODE_NZ.equals(countryCode, true) -> ButtonSettings.NZ_DELIVERY
                else -> ButtonSettings.DEFAULT_DELIVERY
            }

    /**
     * The print service id takes priority, and countryCode matters only for id 7 and the fallback.
     * For example, id 45 with storeType "Staples Canada" gives STAPLES, and id 99 with countryCode
     * "gb" gives GB_PICKUP.
     */
    fun getPickupSettings(countryCode: String, printServiceId: Int, store: IStore? = null) =
            when (printServiceId) {
                1 -> ButtonSettings.WAREHOUSE
                2 -> getWalgreensSettings(store)
                20 -> ButtonSettings.SAMSCLUB
                23 -> ButtonSettings.CVS
                24 -> ButtonSettings.FOTOFIRST
                7 -> getKodakSettings(store, countryCode)
                13 -> getIndependentsSettings(store)
                14 -> ButtonSettings.FUJI_UK
                45 -> getGetPixSettings(store)
                59 -> ButtonSettings.SUPER_FARMACIA
                34 -> ButtonSettings.KITAMURA
                68 -> ButtonSettings.HENRYS_CA
                26 -> ButtonSettings.FUJI_AFRICA
                70 -> ButtonSettings.KINNEY_DRUGS
                18 -> ButtonSettings.BARTELL

                else -> when {
                    COUNTRY_CODE_GB.equals(countryCode, true) -> ButtonSettings.GB_PICKUP
                    else -> ButtonSettings.DEFAULT_PICKUP
                }
            }

    /**
     * The retailer id must equal "DR" exactly, with case significant; a null store or any other id
     * gives WALGREENS.
     */
    private fun getWalgreensSettings(store: IStore?) =
            if (DR == store?.retailerId) ButtonSettings.DUANE_READE
            else ButtonSettings.WALGREENS

    /**
     * Outside the US the store is ignored. In the US, a store name containing "NAVARRO" as a
     * case-sensitive substring selects NAVARRO, and any other or missing name selects CVS.
     */
    private fun getKodakSettings(store: IStore?, countryCode: String): ButtonSettings {
        return when {
            COUNTRY_CODE_US.equals(countryCode, true) -> {
                if (NAVARRO in store?.name.orEmpty()) ButtonSettings.NAVARRO else ButtonSettings.CVS
            }
            else -> ButtonSettings.DEFAULT_PICKUP
        }
    }

    /**
     * A storeType containing "TEDS" as a case-sensitive substring selects TEDS; a null store or
     * storeType yields DEFAULT_PICKUP.
     */
    private fun getIndependentsSettings(store: IStore?) =
        when {
            // Either the included print services match or the store type is a TEDS one
            (TEDS_PHOTO.equals("photoprintsplus", true)
                    || TEDS in store?.storeType.orEmpty()) -> ButtonSettings.TEDS
            else -> ButtonSettings.DEFAULT_PICKUP
        }

    /**
     * The storeType is lowercased before matching, so "STAPLES" and "Staples" both match. Checks
     * run in order, so a type containing both "staples" and "loblaws" gives STAPLES. A null store
     * or storeType gives KIOSK.
     */
    private fun getGetPixSettings(store: IStore?) =
        when (val storeType = store?.storeType) {
            null -> ButtonSettings.KIOSK
            else -> with(storeType.lowercase(Locale.getDefault())) {
                when {
                    STAPLES in this -> ButtonSettings.STAPLES
                    LOBLAWS in this -> ButtonSettings.LOBLAWS
                    FUJI_FILM_CA in this -> ButtonSettings.FUJI_CA
                    GETPIX_CA in this -> ButtonSettings.GETPIX
                    else -> ButtonSettings.KIOSK
                }
            }
        }
}
