package com.zenvatia.printicularandroid.model.conditiondata

import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.conditiondata.requirements.Condition
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.DialogViewData

/**
 * A dialog the backend's content asks for, with the conditions under which it is shown.
 */
class Content(val dialogViewData: DialogViewData?, val conditions: List<Condition>) {
    fun doesMeetAllConditions(printicularOrder: PrinticularOrder): Boolean = conditions.all { it.isMet(printicularOrder) }
}
