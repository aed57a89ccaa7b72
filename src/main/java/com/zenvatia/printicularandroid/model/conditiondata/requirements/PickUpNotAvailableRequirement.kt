package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.galvaren.printicularsdk.model.jsonapi.base.IPrintService
import com.galvaren.printicularsdk.model.jsonapi.types.FulfillmentType
import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * Met when none of the region's print services named by the content offers pickup.
 */
class PickUpNotAvailableRequirement(
    private val printServiceIds: Array<String>,
    private val availablePrintServices: List<IPrintService>
) : Condition {
    override fun isMet(printicularOrder: PrinticularOrder): Boolean =
        availablePrintServices.none { printServiceIds.contains(it.id) && it.fulfillmentType == FulfillmentType.PICKUP }
}
