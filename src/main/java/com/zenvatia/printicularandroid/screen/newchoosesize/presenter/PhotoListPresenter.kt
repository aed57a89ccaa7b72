/*
 * Fills the rows of a size-choosing photo list, one row per OrderItem in list order. bind first
 * clears the view holder, then picks a single rendering path from the item's kind and the product
 * of its first line item. The checks run in a fixed order and the first match wins: product order
 * items, then canvas, then framed products, then API photos, and otherwise a standard photo.
 * Low-resolution warnings come from ImageSizeCalculator and run only when enabled and only on some
 * paths. Face-crop results arrive asynchronously from FaceDetector.
 */
package com.zenvatia.printicularandroid.screen.newchoosesize.presenter

import com.galvaren.printicularsdk.model.jsonapi.Product
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.LineItem
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.FaceDetector
import com.zenvatia.printicularandroid.screen.newchoosesize.NewChooseSizeContract
import com.zenvatia.printicularandroid.screen.newchoosesize.NewChooseSizeContract.PhotoViewHolder
import com.zenvatia.printicularandroid.util.ImageSizeCalculator
import com.zenvatia.printicularandroid.util.ProductUtils
import com.zenvatia.printicularandroid.util.isCanvas

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class PhotoListPresenter(private val orderItems: List<OrderItem>,
    private val products: List<Product>,
    private val isLowResWarningEnabled: Boolean,
    private val isAutoCropEnabled: Boolean,
    private val faceDetector: FaceDetector,
    private val tracker: AnalyticsTracker
) : NewChooseSizeContract.PhotoListPresenter {


    /**
     * lineItems must have at least one entry, since index 0 is read without a check; only that
     * first line item supplies the product.
     */
    override fun bind(viewHolder: PhotoViewHolder, position: Int) {
        val orderItem = orderItems[position]
        val lineItem: LineItem? = orderItem.lineItems[0] as LineItem?
        val product: Product = (orderItem.lineItems[0] as LineItem).product
        // Images, icons and warnings are cleared first, so each path below shows only what it
        // needs and nothing from an earlier bind to the same holder stays visible.
        viewHolder.resetImageViews()
        viewHolder.setViewSize(orderItem, product)
        viewHolder.hidePreviewIcon()
        viewHolder.hideCropIcon()
        viewHolder.hideWarnings()
        // The order of these branches decides overlaps: an API photo whose product is a canvas
        // goes to bindCanvas and shows the crop icon, not the preview icon.
        when {
            orderItem.isProductOrderItem -> {
                bindProductOrderItem(orderItem, product, viewHolder)
            }
            isCanvas(product) -> {
                bindCanvas(orderItem, lineItem, product, viewHolder)
            }
            product.isWithFrame -> {
                bindFrameProduct(orderItem, lineItem, product, viewHolder)
            }
            orderItem.isApiPhoto -> {
                bindApiPhoto(orderItem, lineItem, product, viewHolder)
            }
            else -> {
                bindStandardPhoto(orderItem, lineItem, product, viewHolder)
            }
        }
    }

    override fun showLowResWarningApplicable(orderItem: OrderItem, selectedProduct: Product, viewHolder: PhotoViewHolder) {
        val isPhotoLargeEnough = ImageSizeCalculator().isPhotoLargeEnoughForProduct(
            orderItem.getPhoto(),
            selectedProduct,
            null
        )

        // hideWarnings clears every warning on the row, not only the low-resolution one.
        if (isPhotoLargeEnough) {
            viewHolder.hideWarnings()
        } else {
            viewHolder.showLowResolutionWarning()
        }
    }

    override fun detectIfFacesAreCropped(
        orderItem: OrderItem,
        lineItem: LineItem?,
        product: Product,
        viewHolder: PhotoViewHolder
    ) {
        // The callback acts whenever the result is anything but true, or when auto-crop is
        // disabled: it hides warnings and resets the line item's face-crop flag and its auto-crop
        // matrix. When faces are cropped out and auto-crop is enabled, this callback changes
        // nothing.
        faceDetector.detectIfFacesAreCroppedOutForProduct(orderItem, product, Consumer<Boolean> { facesAreCroppedOut ->
            if (facesAreCroppedOut != true || !isAutoCropEnabled) {
                viewHolder.hideWarnings()
                lineItem?.facesCroppedOut = false
                lineItem?.autoCropThumbnailMatrix = null
            }
        }, Consumer<Throwable> {
            TODO("Not yet implemented")
        }, Action {
            TODO("Not yet implemented")
        })
    }

    private fun bindProductOrderItem(orderItem: OrderItem, product: Product, viewHolder: PhotoViewHolder) {
        // Product order items get a fixed image and neither crop nor preview icon; the resolution
        // check is the only other step.
        viewHolder.setFixedImage(orderItem)
        if (isLowResWarningEnabled) {
            showLowResWarningApplicable(orderItem, product, viewHolder)
        }
    }

    private fun bindCanvas(orderItem: OrderItem, lineItem: LineItem?, product: Product,
    viewHolder: PhotoViewHolder
    ) {
        viewHolder.showCropIcon()
        // Canvas and framed products pass true as setPhoto's fourth argument, while API and
        // standard photos pass false.
        viewHolder.setPhoto(orderItem, lineItem, product, true,
            lineItem?.autoCropThumbnailMatrix)
    }

    private fun bindFrameProduct(
        orderItem: OrderItem,
        lineItem: LineItem?,
        product: Product,
        viewHolder: PhotoViewHolder
    ) {
        // API photos get a preview icon in place of the crop icon, even on framed products.
        if (orderItem.isApiPhoto) {
            viewHolder.showPreviewIcon()
        } else {
            viewHolder.showCropIcon()
        }
        val suitableFrame = ProductUtils.getSuitableFrame(orderItem.photo, product)
        // With no suitable frame, the row keeps only its icon; the images were cleared in bind, so
        // they stay empty.
        if(suitableFrame == null) return

        viewHolder.setPhoto(
            orderItem, lineItem, product, true,
            lineItem?.autoCropThumbnailMatrix
        )
        viewHolder.setFrame(suitableFrame.productImageFrame)
    }

    private fun bindApiPhoto(orderItem: OrderItem, lineItem: LineItem?, product: Product,
        viewHolder: PhotoViewHolder
    ) {
        viewHolder.showPreviewIcon()
        viewHolder.setPhoto(orderItem, lineItem, product, false,
            lineItem?.autoCropThumbnailMatrix)
        // Of the photo paths, only this one and product order items run the low-resolution check.
        if (isLowResWarningEnabled) {
            showLowResWarningApplicable(orderItem, product, viewHolder)
        }
    }

    private fun bindStandardPhoto(orderItem: OrderItem, lineItem: LineItem?, product: Product,
        viewHolder: PhotoViewHolder
    ) {
        // Standard photos show the crop icon and never get a low-resolution check here.
        viewHolder.showCropIcon()
        viewHolder.setPhoto(orderItem, lineItem, product, false,
            lineItem?.autoCropThumbnailMatrix)
    }

    override fun getItemCount(): Int {
        // One row per order item, so positions passed to bind run from 0 to orderItems.size - 1.
        return orderItems.size
    }

}
