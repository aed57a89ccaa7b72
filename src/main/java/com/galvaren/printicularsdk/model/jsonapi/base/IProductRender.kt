package com.galvaren.printicularsdk.model.jsonapi.base

/**
 * Pixel size a product is rendered at; null when not given.
 */
interface IProductRender {
    val width: Int?
    val height: Int?
}
