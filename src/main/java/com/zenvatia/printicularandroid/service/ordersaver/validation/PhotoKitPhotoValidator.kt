package com.zenvatia.printicularandroid.service.ordersaver.validation

import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

/**
 * A local photo is accessible while its file exists with content. A remote photo is accessible as
 * it is, unless requireLocalCopy asks for its downloaded file too.
 */
class PhotoKitPhotoValidator(private val requireLocalCopy: Boolean) : PhotoValidator {

    override fun isPhotoAccessible(orderItem: V2OrderItem): ValidatedPhoto {
        val photos: List<Photo> = if (orderItem is PhotoFirstOrderItem) {
            listOfNotNull(orderItem.originalPhoto)
        } else {
            orderItem.lineItems.flatMap { it.photos }
        }
        val isValid = photos.isNotEmpty() && photos.all { isAccessible(it) }
        return ValidatedPhoto(isValid, orderItem)
    }

    private fun isAccessible(photo: Photo): Boolean =
        if (photo.isRemoteImage && !requireLocalCopy) true else photo.isLocalFileReady()
}
