/*
 * Horizontal alignment of the text in a template text region.
 */
package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

enum class TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
