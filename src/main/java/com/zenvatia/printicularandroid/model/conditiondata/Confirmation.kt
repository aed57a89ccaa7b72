package com.zenvatia.printicularandroid.model.conditiondata

import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.conditiondata.requirements.Condition
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.ConfirmationViewData

/**
 * A card for the confirmation screen, with the conditions under which it is shown.
 */
class Confirmation(val confirmationViewData: ConfirmationViewData, val conditions: List<Condition>) {
    fun doesMeetAllConditions(printicularOrder: PrinticularOrder): Boolean = conditions.all { it.isMet(printicularOrder) }
}
