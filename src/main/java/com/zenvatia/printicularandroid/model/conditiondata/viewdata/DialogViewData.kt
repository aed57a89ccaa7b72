package com.zenvatia.printicularandroid.model.conditiondata.viewdata

import androidx.annotation.DrawableRes
import com.galvaren.printicularsdk.model.jsonapi.content.ContentButton
import com.galvaren.printicularsdk.model.jsonapi.content.Image
import java.io.Serializable

/**
 * What a content dialog shows: an image (from the backend, a URL or a drawable), title and message
 * with their colours, and up to three buttons, each with what it does.
 */
class DialogViewData(
    val image: Image?,
    val imageUrl: String?,
    @DrawableRes val imageResId: Int?,
    val title: String,
    val titleColor: String?,
    val message: String?,
    val messageColor: String?,
    val neutralButton: ContentButton?,
    val neutralButtonBehaviour: ButtonBehaviour?,
    val negativeButton: ContentButton?,
    val negativeButtonBehaviour: ButtonBehaviour?,
    val positiveButton: ContentButton?,
    val positiveButtonBehaviour: ButtonBehaviour?
) : Serializable
