/*
 * A payment whose type is set to payInStore on construction.
 */
package com.galvaren.printicularsdk.model.jsonapi

import java.io.Serializable

class V2PaymentPayInStore: V2Payment(), Serializable {
    init {
        setType("payInStore")
    }
}
