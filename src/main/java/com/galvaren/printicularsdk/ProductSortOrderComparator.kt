/*
 * Orders client products by sortOrder with the highest first, counting a null sortOrder as 0.
 */
package com.galvaren.printicularsdk

import com.galvaren.printicularsdk.model.jsonapi.base.IClientProduct
import kotlin.comparisons.compareValues

class ProductSortOrderComparator : Comparator<IClientProduct> {

    override fun compare(p1: IClientProduct, p2: IClientProduct): Int {
        val s1 = p1.sortOrder ?: 0
        val s2 = p2.sortOrder ?: 0
        // The swapped arguments give descending order, so 5 sorts before 2.
        return compareValues(s2, s1)
    }

}
