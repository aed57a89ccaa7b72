package com.zenvatia.printicularandroid.service.ordersaver.validation

import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * A restored cart item and whether its photos can still be used.
 */
class ValidatedPhoto(val isValid: Boolean, val orderItem: V2OrderItem)
