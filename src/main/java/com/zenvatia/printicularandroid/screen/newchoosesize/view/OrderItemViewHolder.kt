/*
 * Binds one order item's photo, frame and status labels inside a RecyclerView row, as the photo
 * view holder of the choose-size contract. Every view is taken once from the included photo
 * layout, whose root ConstraintLayout is the one both sizing methods rewrite. setViewSize and
 * setFrame resize the photo, shadow and frame views by setting ConstraintSet dimension ratios,
 * then animate the change with a delayed transition. The remaining methods toggle visibility of
 * the crop, preview and warning labels, or clear images when the row is reused.
 */
package com.zenvatia.printicularandroid.screen.newchoosesize.view

import android.graphics.Matrix
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.galvaren.printicularsdk.model.jsonapi.Product
import com.galvaren.printicularsdk.model.jsonapi.ProductImageFrame
import com.zenvatia.printicularandroid.GlideApp
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemOrderItemViewHolderBinding
import com.zenvatia.printicularandroid.model.LineItem
import com.zenvatia.printicularandroid.model.OrderItem
import com.zenvatia.printicularandroid.screen.choosesize.OrderHelper
import com.zenvatia.printicularandroid.screen.newchoosesize.NewChooseSizeContract
import com.zenvatia.printicularandroid.ui.shadowimageview.ShadowImageView
import com.zenvatia.printicularandroid.util.ImageSizeCalculator

class OrderItemViewHolder(
    binding: ItemOrderItemViewHolderBinding,
) : RecyclerView.ViewHolder(binding.root), NewChooseSizeContract.PhotoViewHolder {

    /**
     * All of these come from binding.layoutPhoto, so they live inside the same ConstraintLayout
     * that the ConstraintSet calls below modify.
     */
    private val constraintLayout: ConstraintLayout = binding.layoutPhoto.root
    private val photoImageView: ImageView = binding.layoutPhoto.ivPhoto
    private val photoShadowImageView: ShadowImageView = binding.layoutPhoto.ivPhotoShadow
    private val frameImageView: ImageView = binding.layoutPhoto.ivFrame
    private val cropIconImageView: TextView = binding.layoutPhoto.tvCropIcon
    private val previewIconImageView: TextView = binding.layoutPhoto.tvPreviewIcon
    private val warningTextView: TextView = binding.layoutPhoto.warningTextView

    override fun setPhoto(
        orderItem: OrderItem,
        lineItem: LineItem?,
        selectedProduct: Product,
        useShadowImageView: Boolean,
        autoCropMatrix: Matrix?
    ) {
        TODO("Not yet implemented")
    }

    override fun autoCropFaces(
        orderItem: OrderItem,
        lineItem: LineItem?,
        product: Product,
        useShadowImageView: Boolean
    ) {
        TODO("Not yet implemented")
    }

    override fun setFixedImage(orderItem: OrderItem) {
        photoImageView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the shadow view's space in the layout while the plain
        // view shows the original photo.
        photoShadowImageView.visibility = View.INVISIBLE
        // FIT_CENTER shows the whole original image inside the view without cropping it.
        photoImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        GlideApp.with(photoImageView).load(orderItem.originalPhoto.uri).into(photoImageView)
    }

    override fun setViewSize(orderItem: OrderItem, product: Product) {
        // A "W, w:h" ratio makes ConstraintLayout compute the view's width from its height; for a
        // product order item a 3000x2000 photo gives "W, 3000:2000".
        val ratio = if (orderItem.isProductOrderItem) {
            "W, ${orderItem.photo.width}:${orderItem.photo.height}"
        } else {
            val imageSizeCalculator = ImageSizeCalculator()
            val photo = imageSizeCalculator.getPhotoFromOrderItem(orderItem, product)
            val lineItem = OrderHelper.gatherLineItem(orderItem, product)
            // An explicit orientation on the gathered line item wins; otherwise a photo judged
            // square counts as vertical only if its height exceeds its width, and any other photo
            // counts as vertical when it is not landscape.
            val isVerticalPhoto = when {
                lineItem != null && lineItem.isVertical != null -> lineItem.isVertical
                imageSizeCalculator.isSquarePhoto(photo) ->
                    photo.height > photo.width
                else -> !imageSizeCalculator.isLandscapePhoto(photo)
            }

            imageSizeCalculator.getProductRatioAsString(product, isVerticalPhoto)
        }

        val constraintSet = ConstraintSet()
        // Cloning from the layout resource rather than the live layout starts each bind from the
        // XML constraints, so a reused row does not carry over the previous item's ratios.
        constraintSet.clone(itemView.context, R.layout.item_photo_new_inner)
        // The photo and its shadow get the same ratio so switching between the two views keeps the
        // same size.
        constraintSet.setDimensionRatio(R.id.ivPhoto, ratio)
        constraintSet.setDimensionRatio(R.id.ivPhotoShadow, ratio)

        // The delayed transition must begin before applyTo so the constraint change is animated.
        TransitionManager.beginDelayedTransition(constraintLayout)
        constraintSet.applyTo(constraintLayout)
    }

    override fun setProductCategoryAdapter() {
        TODO("Not yet implemented")
    }

    override fun setProductSizeList(orderItem: OrderItem, products: List<Product>) {
        TODO("Not yet implemented")
    }

    override fun showCropIcon() {
        cropIconImageView.visibility = View.VISIBLE
    }

    override fun hideCropIcon() {
        cropIconImageView.visibility = View.GONE
    }

    override fun showPreviewIcon() {
        previewIconImageView.visibility = View.VISIBLE
    }

    override fun hidePreviewIcon() {
        previewIconImageView.visibility = View.GONE
    }

    override fun showLowResolutionWarning() {
        warningTextView.setText(R.string.low_res_alert)
        // The label shows the short alert while the tooltip holds the longer explanation.
        TooltipCompat.setTooltipText(warningTextView, itemView.context.getString(R.string.resolution_too_low_warning))
        warningTextView.visibility = View.VISIBLE
    }

    override fun setFrame(frame: ProductImageFrame) {
        val constraintSet = ConstraintSet()
        // Cloning the live layout keeps the photo ratio already applied by setViewSize and changes
        // only the frame's ratio.
        constraintSet.clone(constraintLayout)

        val width = frame.width
        val height = frame.height
        val frameRatio = "W, $width:$height"
        constraintSet.setDimensionRatio(R.id.ivFrame, frameRatio)

        TransitionManager.beginDelayedTransition(constraintLayout)
        constraintSet.applyTo(constraintLayout)
    }

    override fun hideWarnings() {
        warningTextView.visibility = View.GONE
    }

    override fun resetImageViews() {
        // Clearing all three drawables stops a reused row from showing the previous item's images
        // while new ones load.
        photoImageView.setImageDrawable(null)
        photoShadowImageView.setImageDrawable(null)
        frameImageView.setImageDrawable(null)
    }
}
