package com.zenvatia.printicularandroid.screen.storesearch.model

/**
 * No geocoder could be reached to look the search text up.
 */
class GeocoderNotAvailableException : Exception()
