/*
 * Contract for a color with a nullable, mutable id, hex value and name.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

interface IColor {
    var id: String?
    var hex: String?
    var name: String?
}
