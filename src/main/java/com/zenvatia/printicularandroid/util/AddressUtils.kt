/*
 * Builds a one-line "City, State PostalCode" string from a store, leaving out blank parts and
 * adjusting separators.
 */
package com.zenvatia.printicularandroid.util

import android.text.TextUtils
import com.galvaren.printicularsdk.model.jsonapi.base.IStore

object AddressUtils {
    /*
     * Given a store object, return a nicely formatted address line
     * something like "City, State ZipCode"
     */
    fun getStoreCityStatePostCodeString(store: IStore): String? {
        // Stays null if city, state and postal code are all null or blank.
        var addr: String? = null

        if (!store.city.isNullOrBlank()) {
            addr = store.city
        }

        if (!store.state.isNullOrBlank()) {
            if (TextUtils.isEmpty(addr)) {
                addr = store.state
            } else {
                addr += ", " + store.state
            }
        }

        // Example: city "Dover", blank state and postal "19901" give "Dover 19901", because the
        // comma goes only before a state.
        if (!store.postalCode.isNullOrBlank()) {
            if (TextUtils.isEmpty(addr)) {
                addr = store.postalCode
            } else {
                addr += " " + store.postalCode
            }
        }

        return addr
    }
}
