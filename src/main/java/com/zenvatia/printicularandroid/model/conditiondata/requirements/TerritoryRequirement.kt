package com.zenvatia.printicularandroid.model.conditiondata.requirements

import com.galvaren.printicularsdk.model.jsonapi.content.ContentTerritory
import com.zenvatia.printicularandroid.model.PrinticularOrder

/**
 * Met when the content names no territory, or names the user's country.
 */
class TerritoryRequirement(
    private val countryCode: String,
    private val contentTerritories: List<ContentTerritory>?
) : Condition {
    override fun isMet(printicularOrder: PrinticularOrder): Boolean =
        contentTerritories.isNullOrEmpty() || contentTerritories.any {
            it.territory?.countryCode.equals(countryCode, true)
        }
}
