/*
 * An ImageView target that raises CoilPriorityManager's UI job count when a load starts and lowers
 * it on success or error, which the preload worker checks before each preload.
 */
package com.zenvatia.printicularandroid.service.imagepreloader

import android.widget.ImageView
import coil3.Image
import coil3.target.ImageViewTarget

open class PriorityImageViewTarget(override val view: ImageView): ImageViewTarget(view) {

    override fun onStart(placeholder: Image?) {
        super.onStart(placeholder)
        CoilPriorityManager.incrementUiJobs()
    }

    override fun onSuccess(result: Image) {
        super.onSuccess(result)
        CoilPriorityManager.decrementUiJobs()
    }

    override fun onError(error: Image?) {
        super.onError(error)
        CoilPriorityManager.decrementUiJobs()
    }
}
