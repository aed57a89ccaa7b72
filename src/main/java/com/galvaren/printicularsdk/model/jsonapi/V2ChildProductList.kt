/*
 * Holds the single "section" string of a child product list, parsed from JSON and returned
 * unchanged.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.fasterxml.jackson.annotation.JsonProperty
import com.galvaren.printicularsdk.model.jsonapi.base.IChildProductList
import java.io.Serializable

class V2ChildProductList: Serializable, IChildProductList {

    @JsonProperty("section")
    private var section: String? = null

    override fun getSection(): String? {
        return section
    }
}
