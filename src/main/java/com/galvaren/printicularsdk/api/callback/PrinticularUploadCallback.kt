package com.galvaren.printicularsdk.api.callback

/**
 * Callback for uploads.
 */
interface PrinticularUploadCallback<T> : PrinticularCallback<T> {
    /**
     * Complete callback progress.
     *
     * @param progress upload progress
     * @param photoId id of photo
     * @param currentObject Current object, ex. Order, Photo, etc.
     */
    @Suppress("unused")
    fun onProgress(progress: Double?, photoId: String, currentObject: Any)
    /**
     * Reports a failed image; unlike onProgress, the throwable argument is never null.
     */
    @Suppress("unused")
    fun onImageFailure(throwable: Throwable)
}
