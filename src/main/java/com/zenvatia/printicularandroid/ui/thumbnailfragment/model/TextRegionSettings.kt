package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

import com.galvaren.printicularsdk.model.jsonapi.base.IColor
import com.galvaren.printicularsdk.model.jsonapi.base.IFont
import java.io.Serializable

/**
 * The text of a text region and how it is drawn.
 */
class TextRegionSettings(
    val color: IColor,
    val text: String,
    val textSize: Int,
    val font: IFont?,
    val alignment: TextAlignment
) : Serializable
