package com.zenvatia.printicularandroid.service.imagepreloader

/**
 * Loads one image ahead of showing it, at the size it will be shown.
 */
interface IPreloader {
    fun preloadUrl(url: String, widthPixels: Int, heightPixels: Int)
}
