/*
 * Works out which images of an order still need uploading, and links the image assets returned by
 * the server back to the order's line items. The pending and total lists walk each line item
 * through the private getUploadables, which picks candidates by order kind: designer print,
 * photo-first or product-first. setImageAsset matches returned Image assets by checksum or URL,
 * flags the matching uploadables as uploaded and appends the assets to lineItem.images; this
 * changes what getUnuploadedPhotosInOrderItem reports afterwards. isImageReady checks that no
 * order item has pending uploads, and isImageRendersComplete checks that no line item still waits
 * on a render.
 */
package com.zenvatia.printicularandroid.util

import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.zenvatia.photokit.models.DesignerPrintsPhoto
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.model.FilterImage
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.SvgFileHolder
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.model.v2.V2OrderItem

object UploadUtils {
    /**
     * Collects the still-pending uploadables of one order item, using the list's equals-based
     * contains to skip photos and primary images that are already listed. isImageReady treats any
     * non-empty result as not ready.
     */
    fun getUnuploadedPhotosInOrderItem(orderItem: V2OrderItem): List<Uploadable> {
        val unuploadedPhotos = ArrayList<Uploadable>()

        for (lineItem in orderItem.lineItems) {
            // Photo candidates are checked only when a line item has no product, or its product
            // needs at least one image. A product with minimumImages null or 0 skips this block,
            // but its primary and component images are still checked below.
            if (lineItem.product == null || (lineItem.product?.minimumImages ?: 0) > 0) {
                // An empty images list means no asset is mapped yet, so each candidate is forced
                // back to not uploaded and reported, even if an earlier pass flagged it.
                if (lineItem.images.isEmpty()) {
                    //Don't have a mapped photo yet, add a potential image.
                    for (photo in getUploadables(orderItem, lineItem)) {
                        if (!unuploadedPhotos.contains(photo)) {
                            photo.isUploaded = false
                            unuploadedPhotos.add(photo)
                        }
                    }
                } else {
                    //Mapped photos list is populated, check each one.
                    for (photo in getUploadables(orderItem, lineItem)) {
                        if (!photo.isUploaded && !unuploadedPhotos.contains(photo)) {
                            unuploadedPhotos.add(photo)
                        }
                    }
                }
            }

            //Add Svg or file holder images.
            for (image in lineItem.primaryImages) {
                if (!image.isUploaded && !unuploadedPhotos.contains(image)) {
                    unuploadedPhotos.add(image)
                }
            }

            //If product has images required for render, those are uploaded as well
            for (componentImage in lineItem.componentImages) {
                // Component images have no duplicate check, so a component shared by two line
                // items is listed once for each.
                if (!componentImage.isUploaded) {
                    unuploadedPhotos.add(componentImage)
                }
            }
        }

        return unuploadedPhotos
    }

    /**
     * Lists every uploadable of the order item, whatever its upload state and without removing
     * duplicates. A photo-first line item with primary images but no main cropped thumbnail adds
     * those primary images twice: once through getUploadables and once here.
     */
    fun getTotalUploadables(orderItem: V2OrderItem): List<Uploadable> {
        val uploadables = mutableListOf<Uploadable>()
        for (lineItem in orderItem.lineItems) {
            uploadables.addAll(getUploadables(orderItem, lineItem))
            if (lineItem.primaryImages.isNotEmpty()) {
                uploadables.addAll(lineItem.primaryImages)
            }
            if (lineItem.componentImages.isNotEmpty()) {
                uploadables.addAll(lineItem.componentImages)
            }
        }
        return uploadables
    }

    /**
     * A designer print yields the photo the order item maps to the product, if there is one. A
     * photo-first item yields its main cropped thumbnail, or else its primary images, plus the
     * original photo in every case. A product-first item yields its photos only when it has no
     * primary images. Any other kind yields an empty list.
     */
    private fun getUploadables(orderItem: V2OrderItem, lineItem: V2LineItem): MutableList<Uploadable> {
        val photos = mutableListOf<Uploadable>()
        if (orderItem.isDesignerPrint) {
            lineItem.product?.also {
                val photo = orderItem.getPhoto(it)
                photo?.also { photos.add(it) }
            }
        } else {
            if (orderItem is PhotoFirstOrderItem) {
                val croppedPhotoThumbnail = lineItem.croppedPhotoThumbnail
                if (croppedPhotoThumbnail?.isMainPhoto == true) {
                    photos.add(croppedPhotoThumbnail)
                } else {
                    if (lineItem.primaryImages.isNotEmpty()) {
                        photos.addAll(lineItem.primaryImages)
                    }
                }
                photos.add(orderItem.originalPhoto)
            } else if (orderItem is ProductFirstOrderItem) {
                //Without primary images, the line item photos themselves are uploaded
                if (lineItem.primaryImages.isEmpty()) {
                    photos.addAll(lineItem.photos)
                }
            }
        }
        return photos
    }

    /**
     * Matches on equal checksums or on the external URL equal to the photo URI string, both
     * ignoring case; a designer photo also matches its template URL, compared with case.
     */
    private fun isImageAndPhotoTheSame(image: Image, photo: Photo): Boolean {
        return (image.checksum.equals(photo.checksum, true)
                || image.externalUrl.equals(photo.uri.toString(), true))
                || (photo is DesignerPrintsPhoto && image.externalUrl.equals(
            photo.originalTemplateUrl,
            ignoreCase = false
        ))
    }

    /**
     * Matches the uploaded image assets to the order items and marks the matching uploadables as uploaded.
     */
    fun setImageAsset(
        imageAssets: Array<Image>?,
        orderItems: List<V2OrderItem>
    ) {
        // A null or empty array leaves all order items and flags unchanged.
        if (imageAssets == null || imageAssets.isEmpty()) {
            //Nothing to get here
            return
        }

        // Every asset is tested against every line item of every order item. One Image instance
        // can be added to several line items, so each later sortOrder assignment overwrites the
        // value all of them see.
        for (imageAsset in imageAssets) {
            for (orderItem in orderItems) {
                if (orderItem.isDesignerPrint) {
                    for (lineItem in orderItem.lineItems) {
                        val product = lineItem.product ?: continue
                        val photo = orderItem.getPhoto(product)

                        if (lineItem.primaryImages.isNotEmpty()) {
                            for (primaryImage in lineItem.primaryImages) {
                                if (primaryImage is SvgFileHolder
                                    && primaryImage.checksum.equals(
                                        imageAsset.checksum,
                                        true
                                    )
                                ) {
                                    // The flag and sortOrder are set only when the asset is newly
                                    // added, so passing the same assets again changes nothing
                                    // here.
                                    if (!lineItem.images.contains(imageAsset)) {
                                        primaryImage.isUploaded = true
                                        imageAsset.sortOrder = primaryImage.sortOrder
                                        lineItem.images.add(imageAsset)
                                    }
                                }
                            }
                        }

                        if (photo != null) {
                            if (isImageAndPhotoTheSame(imageAsset, photo)) {
                                if (!lineItem.images.contains(imageAsset)) {
                                    photo.isUploaded = true
                                    lineItem.images.add(imageAsset)
                                }
                            }
                        }

                        //Component images could be used in both types of orders, so we need to mark them as uploaded
                        for (componentImage in lineItem.componentImages) {
                            if (componentImage.checksum.equals(imageAsset.checksum, true)) {
                                componentImage.isUploaded = true
                            }
                        }
                    }
                } else {
                    //We have photos wrapped in filter objects that are mapped to our secondary images
                    for (lineItem in orderItem.lineItems) {
                        var isPhotoFirstOrder = false
                        if (orderItem is PhotoFirstOrderItem) {
                            isPhotoFirstOrder = true
                            val photo = orderItem.originalPhoto
                            if (isImageAndPhotoTheSame(imageAsset, photo)) {
                                // The photo is uploaded even when a line item holds its image
                                // already (a reorder's photo is the past order's image).
                                photo.isUploaded = true
                                // A matching original photo maps the asset into every line item of
                                // the order. This block runs again for each line item, and the
                                // contains check keeps each item to a single copy.
                                for (item in orderItem.lineItems) {
                                    if (!item.images.contains(imageAsset)) {
                                        imageAsset.sortOrder = -999
                                        item.images.add(imageAsset)
                                    }
                                }
                            }
                        }

                        if (lineItem.primaryImages.isNotEmpty()) {
                            for (primaryImage in lineItem.primaryImages) {
                                if (primaryImage.checksum.equals(imageAsset.checksum, true)) {
                                    // Once a primary image is flagged, a later asset with the same
                                    // checksum is not added for it.
                                    if (!primaryImage.isUploaded) {
                                        primaryImage.isUploaded = true

                                        //Photo-first filter images replace the previously mapped secondary images
                                        if (primaryImage is FilterImage && isPhotoFirstOrder) {
                                            // Clearing also drops the original-photo asset that
                                            // may have been added to this line item just above.
                                            lineItem.images.clear()
                                        }

                                        imageAsset.sortOrder = primaryImage.sortOrder
                                        // A primary image without a filter stores an empty filter
                                        // name.
                                        imageAsset.filterName =
                                            primaryImage.filter?.name ?: ""
                                        imageAsset.transformId = primaryImage.transformId
                                        lineItem.images.add(imageAsset)
                                    }
                                }
                            }
                        }

                        val thumbnailPhoto = lineItem.croppedPhotoThumbnail
                        if (thumbnailPhoto != null) {
                            if (isImageAndPhotoTheSame(imageAsset, thumbnailPhoto)
                                && !lineItem.images.contains(imageAsset)
                            ) {
                                lineItem.croppedPhotoThumbnail?.isUploaded = true
                                lineItem.images.add(imageAsset)
                            }
                        }

                        //Component images are used in both types of orders, so we need to mark them as uploaded
                        for (componentImage in lineItem.componentImages) {
                            if (componentImage.checksum.equals(imageAsset.checksum, true)) {
                                componentImage.isUploaded = true
                            }
                        }

                        val photos = lineItem.photos
                        for (index in photos.indices) {
                            val photo = photos[index]
                            if (photo.checksum.equals(imageAsset.checksum, true)) {
                                //If we have it as a primary image, it was used to render the product
                                var usedAsPrimaryImage = false
                                if (lineItem.primaryImages.isNotEmpty()) {
                                    for (primaryImage in lineItem.primaryImages) {
                                        if (photo.checksum.equals(
                                                primaryImage.photo?.checksum,
                                                true
                                            )
                                        ) {
                                            usedAsPrimaryImage = true
                                        }
                                    }
                                }
                                // A photo whose checksum matches a primary image's photo was used
                                // to render that image. It is flagged uploaded, but its asset is
                                // not added.
                                if (!usedAsPrimaryImage) {
                                    if (!lineItem.images.contains(imageAsset)) {
                                        // Earlier photos get higher values: with 3 photos, index 0
                                        // gives 3 and index 2 gives 1.
                                        imageAsset.sortOrder = lineItem.photos.size - index
                                        lineItem.images.add(imageAsset)
                                        photo.isUploaded = true
                                    }
                                } else {
                                    photo.isUploaded = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false at the first order item with a pending uploadable, and true for an order with
     * no items. A null entry throws at the non-null assertion.
     */
    fun isImageReady(printicularOrder: PrinticularOrder): Boolean {
        for (orderItem in printicularOrder.v2OrderItems) {
            if (getUnuploadedPhotosInOrderItem(
                    orderItem!!
                ).isNotEmpty()
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Returns true only when no line item still holds a renderingWorkId, which includes an order
     * with no line items.
     */
    fun isImageRendersComplete(printicularOrder: PrinticularOrder): Boolean {
        for (lineItem in printicularOrder.allV2LineItems) {
            if (lineItem.renderingWorkId != null) {
                return false
            }
        }
        return true
    }
}
