package com.zenvatia.printicularandroid.model.conditiondata

import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.conditiondata.requirements.Condition
import com.zenvatia.printicularandroid.model.conditiondata.tasks.TaskAddProduct
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.UpsellViewData

/**
 * An offer to add a product to the order: how it looks, when it is offered and what accepting it
 * adds.
 */
class Upsell(val upsellViewData: UpsellViewData, val conditions: MutableList<Condition>, val task: TaskAddProduct) {
    fun doesMeetAllConditions(printicularOrder: PrinticularOrder): Boolean = conditions.all { it.isMet(printicularOrder) }
}
