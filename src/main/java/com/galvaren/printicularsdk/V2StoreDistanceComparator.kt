/*
 * Orders stores by distance, nearest first. If a distance is null, compareValues ranks it before
 * any number.
 */
package com.galvaren.printicularsdk

import com.galvaren.printicularsdk.model.jsonapi.V2Store
import kotlin.comparisons.compareValues

class V2StoreDistanceComparator : Comparator<V2Store> {

    override fun compare(lhs: V2Store, rhs: V2Store): Int {
        return compareValues(lhs.distance, rhs.distance)
    }

}
