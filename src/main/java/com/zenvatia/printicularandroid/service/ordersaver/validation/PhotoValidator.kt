package com.zenvatia.printicularandroid.service.ordersaver.validation

import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * Checks that the photos of a restored cart item are still there.
 */
interface PhotoValidator {
    fun isPhotoAccessible(orderItem: V2OrderItem): ValidatedPhoto
}
