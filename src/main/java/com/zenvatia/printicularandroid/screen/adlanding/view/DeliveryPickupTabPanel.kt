/*
 * Draws the tab bar that switches between pickup and delivery on the ad landing screen. When ad
 * landing pages are given, TabContent makes one tab per page: a fixed TabRow is used for exactly
 * two pages, a ScrollableTabRow for more, and a single page draws nothing. With no pages, it falls
 * back to a fixed pickup/delivery pair, drawn only when both are available. Every tab reports a
 * tap through onClick as (is pickup, index). The caller holds the selection and passes it back in
 * as selectedTabIndex or isPickupOrder.
 */
package com.zenvatia.printicularandroid.screen.adlanding.view

import android.util.Log
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.screen.adlanding.model.AdLandingTabContent
import com.zenvatia.printicularandroid.screen.adlanding.model.OrderType

@Composable
fun DeliveryPickupTabPanel(
    useDynamicTabs: Boolean,
    adLandingPages: List<AdLandingTabContent>?,
    selectedTabIndex: Int,
    hasPickup: Boolean,
    hasDelivery: Boolean,
    isPickupOrder: Boolean,
    onClick: (Boolean, Int) -> Unit
) {
    if (adLandingPages.isNotNullOrEmpty()) {
        val drawnTabIndex = drawnTabIndex(adLandingPages, selectedTabIndex)
        if (adLandingPages.size == 2) {
            // The indicator looks up the drawn tab position of the selected page, not its page
            // index. Pages with an unknown order type draw no tab, so two pages with one unknown
            // give a single position.
            TabRow(
                selectedTabIndex = drawnTabIndex,
                indicator = { tabPositions ->
                    tabPositions.getOrNull(drawnTabIndex)?.let { position ->
                        TabRowDefaults.SecondaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(position),
                            color = colorResource(R.color.colorAccent)
                        )
                    }
                }
            ) {
                TabContent(useDynamicTabs, adLandingPages, selectedTabIndex, onClick)
            }
        } else if (adLandingPages.size > 2) {
            // Each dynamic tab is at least 150dp wide, so three or more can overflow the screen,
            // which is why this row scrolls. A zero edgePadding starts the first tab flush with
            // the row's edge.
            ScrollableTabRow(
                selectedTabIndex = drawnTabIndex,
                edgePadding = 0.dp,
                indicator = { tabPositions ->
                    tabPositions.getOrNull(drawnTabIndex)?.let { position ->
                        TabRowDefaults.SecondaryIndicator(
                            modifier = Modifier.tabIndicatorOffset(position),
                            color = colorResource(R.color.colorAccent)
                        )
                    }
                }
            ) {
                TabContent(useDynamicTabs, adLandingPages, selectedTabIndex, onClick)
            }
        }
    } else if (hasDelivery && hasPickup) {
        // The fallback order is fixed: pickup is index 0 and delivery is index 1. Tab highlighting
        // follows isPickupOrder while the indicator follows selectedTabIndex, so the caller must
        // keep the two in step. For example, isPickupOrder true goes with index 0.
        TabRow(
            selectedTabIndex = selectedTabIndex,
            indicator = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]),
                    color = colorResource(R.color.colorAccent)
                )
            }
        ) {
            Tab(
                selected = isPickupOrder,
                onClick = { onClick(true, 0) }
            ) {
                DeliveryPickupButton(
                    modifier = Modifier.weight(1f),
                    iconId = R.drawable.ic_pickup_info,
                    text = stringResource(id = R.string.ad_landing_pickup),
                    isSelected = isPickupOrder
                )
            }
            Tab(
                selected = !isPickupOrder,
                onClick = { onClick(false, 1) }
            ) {
                DeliveryPickupButton(
                    modifier = Modifier.weight(1f),
                    iconId = R.drawable.ic_delivery_info,
                    text = stringResource(id = R.string.ad_landing_delivery),
                    isSelected =  !isPickupOrder
                )
            }
        }
    }
}

/**
 * Tabs are emitted in list order, and index is the page's position in the whole list. Indexes
 * therefore count skipped pages too, so they can run ahead of the drawn tab positions.
 */
@Composable
private fun TabContent(
    useDynamicTabs: Boolean,
    adLandingPages: List<AdLandingTabContent>,
    selectedTabIndex: Int,
    onClick: (Boolean, Int) -> Unit
) {
    adLandingPages.forEachIndexed { index, adLandingTab ->
        when (adLandingTab.productList?.orderType) {
            OrderType.PICKUP -> {
                // With dynamic tabs, prefer the tab title, then the print service name;
                // otherwise use the generic title.
                val title = (if (useDynamicTabs) adLandingTab.tabTitle
                    ?: adLandingTab.productList?.printServiceName else null)
                    ?: stringResource(id = R.string.ad_landing_pickup)
                val isSelected = selectedTabIndex == index
                Tab(selected = isSelected, onClick = { onClick(true, index) }) {
                    DeliveryPickupButton(
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(min = 150.dp),
                        iconId = R.drawable.ic_pickup_info,
                        text = title,
                        isSelected = isSelected
                    )
                }
            }
            OrderType.DELIVERY -> {
                // The title is chosen the same way as for pickup. With useDynamicTabs true, a null
                // tabTitle and printServiceName "Acme", the title is "Acme". With useDynamicTabs
                // false, the generic delivery string is always used.
                val title = (if (useDynamicTabs) adLandingTab.tabTitle
                    ?: adLandingTab.productList?.printServiceName else null)
                    ?: stringResource(id = R.string.ad_landing_delivery)
                val isSelected = selectedTabIndex == index
                Tab(selected = isSelected, onClick = { onClick(false, index) }) {
                    DeliveryPickupButton(
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(min = 150.dp),
                        iconId = R.drawable.ic_delivery_info,
                        text = title,
                        isSelected = isSelected
                    )
                }
            }
            else -> {
                // An unknown or missing order type is only logged and draws no tab, so the row
                // ends up with fewer tabs than there are pages.
                Log.w("DeliveryPickupTabPanel", "Tab has unknown order type: ${adLandingTab.name}")
            }
        }
    }
}

/** Counts the drawn tabs before the selected page, giving its position among the drawn tabs. */
private fun drawnTabIndex(adLandingPages: List<AdLandingTabContent>, selectedTabIndex: Int): Int =
    adLandingPages.take(selectedTabIndex.coerceAtLeast(0)).count {
        val orderType = it.productList?.orderType
        orderType == OrderType.PICKUP || orderType == OrderType.DELIVERY
    }
