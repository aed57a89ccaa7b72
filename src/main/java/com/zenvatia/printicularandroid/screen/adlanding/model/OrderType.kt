/*
 * Order kinds tagging product lists: pickup, delivery, or unknown.
 */
package com.zenvatia.printicularandroid.screen.adlanding.model

enum class OrderType {
    PICKUP,
    DELIVERY,
    UNKNOWN
}
