/*
 * Four bleed amounts, one per side, each zero unless given.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

data class DisplayBleed(
    val leftBleed: Float = 0f,
    val topBleed: Float = 0f,
    val rightBleed: Float = 0f,
    val bottomBleed: Float = 0f
)
