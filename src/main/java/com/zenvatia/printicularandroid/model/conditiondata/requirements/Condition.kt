package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.zenvatia.printicularandroid.model.PrinticularOrder
import java.io.Serializable

/**
 * A rule a piece of content (promo dialog, confirmation card, upsell) needs the order to meet
 * before it is shown.
 */
interface Condition : Serializable {
    fun isMet(printicularOrder: PrinticularOrder): Boolean
}
