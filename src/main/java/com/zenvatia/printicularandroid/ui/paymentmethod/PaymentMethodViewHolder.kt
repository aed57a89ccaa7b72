/*
 * Holds the views of one payment-method button and exposes the setters the adapter calls while
 * binding. When the holder is created, it tints the row's background with the accent colour. Text
 * comes from a resource or a string, and the icon is either loaded asynchronously through the
 * shared image loader or cleared. The whole row is the click target.
 */
package com.zenvatia.printicularandroid.ui.paymentmethod

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.dispose
import coil3.request.ImageRequest
import coil3.request.target
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemPaymentMethodBinding

class PaymentMethodViewHolder(
    binding: ItemPaymentMethodBinding
) : RecyclerView.ViewHolder(binding.root) {

    private var constraintLayout: ConstraintLayout
    private var textView: TextView
    private var imageView: ImageView

    init {
        constraintLayout = binding.constraintLayoutPaymentMethod
        textView = binding.textViewPaymentMethod
        imageView = binding.imageViewLogo

        // This expects the layout to give the row a background, because the non-null Drawable type
        // cannot hold a missing one.
        val drawable: Drawable = constraintLayout.background
        val tintColor = ContextCompat.getColor(itemView.context, R.color.colorAccent)
        tintBackground(drawable, tintColor)
    }

    private fun tintBackground(drawable: Drawable, color: Int) {
        // mutate gives this view its own drawable state, so tinting one row does not recolour
        // other views that share the same drawable resource.
        drawable.mutate()
        when (drawable) {
            is GradientDrawable -> {
                drawable.setColor(color)
            }
            is ShapeDrawable -> {
                drawable.paint?.color = color
            }
            else -> {
                // Any other drawable type is replaced by a flat colour background.
                constraintLayout.setBackgroundColor(color)
            }
        }
    }

    fun setButtonText(textResId: Int) {
        textView.setText(textResId)
    }

    fun setButtonText(text: String) {
        textView.text = text
    }

    fun setButtonIcon(iconResId: Int?) {
        if (iconResId == null) {
            // Disposing first cancels a pending load, so a slower earlier request cannot put an
            // icon back after it has been cleared.
            imageView.dispose()
            imageView.setImageDrawable(null)
        } else {
            SingletonImageLoader.get(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(iconResId)
                    .target(imageView)
                    .build()
            )
        }
    }

    /**
     * Unlike the resource overload, this one has no null case and always queues a load of the URL.
     */
    fun setButtonIcon(imageUrl: String) {
        SingletonImageLoader.get(imageView.context).enqueue(
            ImageRequest.Builder(imageView.context)
                .data(imageUrl)
                .target(imageView)
                .build()
        )
    }

    fun setButtonOnClickListener(listener: View.OnClickListener) {
        constraintLayout.setOnClickListener(listener)
    }
}
