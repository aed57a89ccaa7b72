/*
 * Describes one print-service configuration. Implementations must supply the pickup and delivery
 * service ids and flags. Optional requirements, extra ids and the product category list default to
 * false, null or a fixed list.
 */
package com.zenvatia.printicularandroid.settings

interface IPrintServiceSettings {
    val preferredPickupPrintServiceId: Int?
    val deliveryPrintServiceId: Int?
    val isSingleRetailer: Boolean
    val isPickupAvailable: Boolean
    val isDeliveryAvailable: Boolean
    val isUserAddressLineTwoRequired get() = false
    val isUserAddressRequired get() = false
    val isLastNameRequired get() = false
    val retailerIds get(): String? = null
    val allergenUrl get() : String? = null
    /**
     * The getter builds a new list on every read, each time holding the same 31 ids in this order.
     */
    val availableProductCategoryId: List<Int>
        get() = arrayListOf(11, 18, 15, 2, 5, 22, 47, 51, 10, 3, 19, 25, 20, 50,
                70, 56, 58, 57, 55, 60, 59, 27, 45, 44, 42, 43, 26, 86, 88, 89, 91)

    fun displayPrice() = false
    val isOnlyIncludingProvidedListEnabled get() = false
}
