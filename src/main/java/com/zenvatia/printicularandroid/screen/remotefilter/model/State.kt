package com.zenvatia.printicularandroid.screen.remotefilter.model

/**
 * What the AI filter screen shows; imageUrl is the photo on screen (the original while loading,
 * the filtered one when done), productName the line item's product.
 */
sealed class State(open val imageUrl: String?) {
    /**
     * The transform is running; loadingImageUrl is the transform's own loading picture, if any.
     */
    data class Loading(
        override val imageUrl: String?,
        val loadingImageUrl: String?,
        val productName: String
    ) : State(imageUrl)

    data class Error(val productName: String) : State(null)

    /**
     * Refused: too many transforms within the attempt window.
     */
    data class ErrorAttemptLimitExceeded(
        override val imageUrl: String?,
        val productName: String
    ) : State(imageUrl)

    /**
     * Done: imageUrl is the filtered photo.
     */
    data class Idle(override val imageUrl: String, val productName: String) : State(imageUrl)
}
