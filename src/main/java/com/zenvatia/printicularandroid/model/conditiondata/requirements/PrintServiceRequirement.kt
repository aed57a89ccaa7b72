package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * Met when no print service is named, or the order's print service is one of them.
 */
class PrintServiceRequirement(private val printServiceIds: Array<String>) : Condition {
    override fun isMet(printicularOrder: PrinticularOrder): Boolean =
        printServiceIds.isEmpty() || printServiceIds.contains(printicularOrder.printService?.id)
}
