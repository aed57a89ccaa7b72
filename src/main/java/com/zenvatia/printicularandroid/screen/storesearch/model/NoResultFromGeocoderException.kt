package com.zenvatia.printicularandroid.screen.storesearch.model

/**
 * The geocoder found no place for the search text.
 */
class NoResultFromGeocoderException : Exception()
