/*
 * Describes a card product: its optional border and whether it folds.
 */
package com.galvaren.printicularsdk.model.jsonapi.base

interface ICard {
    val border: IBorder?

    fun isFolded(): Boolean
}
