package com.zenvatia.printicularandroid.screen.storesearch.model

/**
 * How the current store search was started: from the typed text or from the device's location.
 */
enum class SearchType {
    locationSearch,
    textSearch
}
