/*
 * Chooses the drawable for a store's map pin from its print service id, or returns null when no
 * logo applies; for two of the ids the retailer id further decides the result.
 */
package com.zenvatia.printicularandroid.util

import com.galvaren.printicularsdk.model.jsonapi.base.IStore
import com.zenvatia.printicularandroid.R

object StoreSearchUtils {

    private const val TEDS_CAMERAS = "TEDS"
    private const val DUANE_READE = "DR"

    fun getMapPinLogoForStore(store: IStore): Int? {
        // Ids are compared as strings, and a null print service or an unlisted id yields null. For
        // "2", a retailer id equal to DUANE_READE picks one drawable and any other value picks the
        // other; "13" gives a drawable only for TEDS_CAMERAS.
        return when (store.printService?.id) {
            "1" -> R.drawable.ic_map_logo_warehouse
            "2" -> {
                if (store.retailerId.equals(DUANE_READE))
                    R.drawable.ic_map_logo_duane_reade
                else
                    R.drawable.ic_map_logo_walgreens
            }
            "34" -> R.drawable.ic_map_logo_kitamura_camera
            "24" -> R.drawable.ic_map_logo_fotofirst
            "18" -> R.drawable.ic_map_logo_bartell
            "7" -> R.drawable.ic_map_logo_cvs
            "59" -> R.drawable.ic_map_logo_farmacias_guadalajara
            "68" -> R.drawable.ic_map_logo_henrys
            "13" -> {
                if (store.retailerId.equals(TEDS_CAMERAS))
                    R.drawable.ic_map_logo_teds_camera
                else null
            }
            else -> null
        }
    }
}
