/*
 * Binds one order row of the list. The setters from OrderListContract.ListView are called by the
 * adapter during bind and write into the text views for number, date, price and status. The two
 * images load asynchronously through Coil's singleton loader: the thumbnail from a URL with a
 * placeholder, and the status icon from a drawable resource. The status icon and the red or accent
 * tint are set by separate calls, so each bind needs one icon call and one tint call.
 */
package com.zenvatia.printicularandroid.screen.orderlist.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.placeholder
import coil3.request.target
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemOrderListItemBinding
import com.zenvatia.printicularandroid.screen.orderlist.OrderListContract
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Locale

class OrderListViewHolder(binding: ItemOrderListItemBinding) : RecyclerView.ViewHolder(binding.root), OrderListContract.ListView {
    companion object {
        /**
         * This is the output pattern. Month names follow the device locale.
         */
        const val DEFAULT_DATE_FORMAT = "dd MMM yyyy"
    }

    private val icon: ImageView = binding.imageViewOrderStatusLogo
    private val orderNumberTextView: TextView = binding.textViewOrderNumber
    private val dateTextView: TextView = binding.textViewOrderDate
    private val priceTextView: TextView = binding.textViewOrderPrice
    private val thumbnailImageView: ImageView = binding.imageViewOrderListThumbnail
    private val orderStatusTextView: TextView = binding.textViewOrderStatus

    override fun setOrderNumber(orderNumber: String) {
        orderNumberTextView.text = itemView.context.getString(R.string.order_list_number, orderNumber)
    }

    override fun setDateOfOrder(dateString: String) {
        // Parsing uses the US locale so the numeric pattern does not depend on the device's
        // locale.
        val defaultFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        val newFormat = SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.getDefault())
        // Every "Z" in the string is replaced, not only a trailing one, before it is parsed
        // against the zone pattern.
        val date = if(dateString.contains("Z")){
            dateString.replace("Z", "+00:00")
        }else {
            dateString
        }

        // A ParseException yields blank text, which becomes null, so the date view keeps whatever
        // text it already had.
        val dateText = try {
            newFormat.format(defaultFormat.parse(date) ?: "")
        } catch (ex: ParseException) {
            ex.printStackTrace()
            ""
        }.takeIf { it.isNotBlank() }
        dateText?.let {
            dateTextView.text = it
        }
    }

    /**
     * An empty URL is still enqueued. The placeholder covers the view while the request runs.
     */
    override fun setThumbnail(url: String) {
        thumbnailImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        ImageRequest.Builder(thumbnailImageView.context)
            .data(url)
            .target(thumbnailImageView)
            .apply { placeholder(R.drawable.ic_img_placeholder_stack) }
            .build()
            .let { SingletonImageLoader.get(thumbnailImageView.context).enqueue(it) }
    }

    override fun setPrice(price: Double, currency: Currency) {
        // Formatting uses the default locale, so the decimal separator follows the device.
        // Example: 12.5 with USD gives "$12.50" where the symbol is "$" and the separator is a
        // dot.
        val priceString = String.format("%s%.2f", currency.symbol, price)
        priceTextView.text = priceString
    }

    override fun setOrderStatus(@StringRes stringRes: Int) {
        orderStatusTextView.text = itemView.context.getString(stringRes)
    }

    /**
     * The same red is applied to the status text and as a colour filter on the icon.
     * hideFailedStatus undoes both, which recycled rows rely on.
     */
    override fun showFailedStatus() {
        orderStatusTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.material_red_900))
        icon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.material_red_900))
    }

    override fun hideFailedStatus() {
        orderStatusTextView.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccent))
        icon.setColorFilter(ContextCompat.getColor(itemView.context, R.color.colorAccent))
    }

    override fun setOnItemClickListener(onClickListener: View.OnClickListener) {
        itemView.setOnClickListener(onClickListener)
    }

    override fun showBeingProcessedIcon() {
        showIcon(R.drawable.ic_inprogress)
    }

    override fun showPickUpIcon() {
        showIcon(R.drawable.ic_pin)
    }

    override fun showDeliveryIcon() {
        showIcon(R.drawable.ic_delivery)
    }

    override fun showFailedIcon() {
        showIcon(R.drawable.ic_failed)
    }

    /**
     * The drawable is loaded through Coil, so the icon appears only once the request completes.
     * The colour filter set on the ImageView remains in effect when the new drawable arrives.
     */
    private fun showIcon(@DrawableRes drawable: Int) {
        ImageRequest.Builder(icon.context)
            .data(drawable)
            .target(icon)
            .build()
            .let { SingletonImageLoader.get(icon.context).enqueue(it) }
    }
}
