/*
 * Screen state that starts loading, with pickup selected and page index zero; products are held in
 * separate delivery and pickup lists.
 */
package com.zenvatia.printicularandroid.screen.adlanding.model

import com.galvaren.printicularsdk.model.jsonapi.base.IProduct

data class AdLandingUIState(
    val isLoading: Boolean = true,
    val categoryName: String? = null,
    val deliveryProducts: List<IProduct> = emptyList(),
    val pickupProducts: List<IProduct> = emptyList(),
    val selectedProduct: IProduct? = null,
    val isPickupOrder: Boolean = true,
    val adLandingPages: List<AdLandingTabContent>? = null,
    val selectedAdLandingPageIndex: Int = 0
)
