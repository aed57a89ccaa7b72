/*
 * A payment whose type is set to stripe on construction.
 */
package com.galvaren.printicularsdk.model.jsonapi

import java.io.Serializable

class V2PaymentStripe: V2Payment(), Serializable {
    init {
        setType("stripe")
    }
}
