package com.galvaren.printicularsdk.model.jsonapi.base

/**
 * The photo window inside a frame image: position and size, in the frame image's pixels.
 */
interface IWindow {
    val x: Double?
    val y: Double?
    val width: Double?
    val height: Double?
}
