/*
 * Holds only a tracking code's resource id, read through IOrderTrackingCode; setId lets other code
 * fill in or replace that id.
 */
package com.galvaren.printicularsdk.model.jsonapi

import com.github.jasminb.jsonapi.annotations.Id
import com.github.jasminb.jsonapi.annotations.Type
import com.galvaren.printicularsdk.model.jsonapi.base.IOrderTrackingCode
import java.io.Serializable

/**
 * JSON:API resource "OrderTrackingCode". An order links these by id only.
 */
@Type("OrderTrackingCode")
class V2OrderTrackingCode : Serializable, IOrderTrackingCode {
    @Id
    private var id: String? = null

    override fun getId(): String? = id

    fun setId(id: String?) {
        this.id = id
    }
}
