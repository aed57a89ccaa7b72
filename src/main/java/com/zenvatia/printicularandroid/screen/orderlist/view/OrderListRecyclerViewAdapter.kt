/*
 * Shows a list of orders in a RecyclerView, ordered by date or price according to sortOrder.
 * Construction and every later sortOrderList call sort a list and hand it to
 * postUpdateToOrderList, which diffs it against the current orderList, swaps it in and notifies
 * the view. onBindViewHolder turns one order's fields into calls on the holder, and a tap opens
 * the order details screen with that order's id. Changing sortOrder has no effect until
 * sortOrderList is called again.
 */
package com.zenvatia.printicularandroid.screen.orderlist.view

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.model.jsonapi.V2Order
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemOrderListItemBinding
import com.zenvatia.printicularandroid.screen.orderdetails.view.OrderDetailsActivity
import org.joda.time.Instant
import java.util.Currency

/**
 * sortOrder is matched exactly: "Newest", "Oldest" and "Price Lowest" are recognised, and any
 * other string sorts by price, highest first.
 */
class OrderListRecyclerViewAdapter(private var orderList: List<V2Order>, var sortOrder: String) : RecyclerView.Adapter<OrderListViewHolder>() {
    
    init {
        // Sorts the list passed to the constructor, so the first layout already shows it in
        // sortOrder.
        sortOrderList()
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderListViewHolder {
        val binding = ItemOrderListItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return OrderListViewHolder(binding)
    }

    override fun getItemCount(): Int = orderList.size

    override fun onBindViewHolder(holder: OrderListViewHolder, position: Int) {
        val order = orderList[position]
        
        (order.displayOrderIds?.firstOrNull() ?: order.id)
            .takeIf(String::isNotBlank)
            ?.let {
                holder.setOrderNumber(it)
                holder.setOnItemClickListener {
                    val context = holder.itemView.context
                    Intent(context, OrderDetailsActivity::class.java)
                        .apply {
                            // The details screen receives the internal id, even when a display id
                            // was shown as the number.
                            putExtra("order_id", order.id)
                        }
                        .also { context.startActivity(it) }
                }
            }

        order.total
            ?.takeIf(String::isNotBlank)
            ?.let { price ->
                holder.setPrice(
                    price.toDouble(),
                    Currency.getInstance(order.currency ?: "USD")
                )
            }
        // The raw timestamp string goes to the holder, which parses and formats it.
        order.createdAt
            ?.takeIf(String::isNotBlank)
            ?.let(holder::setDateOfOrder)

        // A present thumbnail wins even without a URL; only otherwise fall back to the first line item's image
        (if (order.thumbnail != null) order.thumbnail?.url else order.singleLineItems
            ?.let {
                // A null or empty line item list, or a missing URL in either branch, ends as an
                // empty string, so setThumbnail is still called and the row gets a fresh request.
                if (it.isNotNullOrEmpty())
                    it.firstOrNull()?.originalImage?.url
                else null
            })
            .let { holder.setThumbnail(it ?: "") }

        // The comparison ignores case. A null fulfillment type counts as delivery.
        val pickUpOrder = order
            .fulfillmentType
            ?.lowercase() == "pickup"

        // A null or unrecognised status shows as in progress. Each branch sets both the icon and
        // the tint, so a recycled row never keeps the colours of the order it showed before.
        when(order.status?.lowercase()) {
            "completed" -> {
                holder.setOrderStatus(R.string.complete)
                if (pickUpOrder)
                    holder.showPickUpIcon()
                else
                    holder.showDeliveryIcon()
                holder.hideFailedStatus()
            }
            "failed" -> {
                holder.setOrderStatus(R.string.failed)
                holder.showFailedIcon()
                holder.showFailedStatus()
            }
            "cancelled",
            "abandoned" -> {
                holder.setOrderStatus(R.string.cancelled)
                holder.showFailedIcon()
                holder.showFailedStatus()
            }
            else -> {
                holder.setOrderStatus(R.string.in_progress)
                holder.showBeingProcessedIcon()
                holder.hideFailedStatus()
            }
        }
    }
    
    private fun postUpdateToOrderList(newOrderList: List<V2Order>) {
        // The diff runs with move detection on, because a re-sort mostly moves rows rather than
        // changing them.
        DiffUtil
            .calculateDiff(object:DiffUtil.Callback() {
                override fun getOldListSize(): Int = orderList.size
                override fun getNewListSize(): Int = newOrderList.size
    
                // Rows are matched by order id alone.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    orderList[oldItemPosition].id == newOrderList[newItemPosition].id
    
                // Totals are compared as numbers, so "10" and "10.00" are equal. Status and date
                // are not part of the comparison.
                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = orderList[oldItemPosition]
                    val newItem = newOrderList[newItemPosition]
                    val oldImage = oldItem.singleLineItems?.firstOrNull()?.originalImage
                    val newImage = newItem.singleLineItems?.firstOrNull()?.originalImage
                    return (oldItem.total?.toDoubleOrNull() == newItem.total?.toDoubleOrNull()
                        && (oldItem.singleLineItems?.size ?: 0) == (newItem.singleLineItems?.size ?: 0)
                        && oldItem.id == newItem.id
                        && oldImage?.id == newImage?.id)
                }
            }, true)
            .also {
                // orderList has to be replaced before dispatching, because the rebinds that follow
                // read from it by position.
                orderList = newOrderList
                it.dispatchUpdatesTo(this)
                // Rebinds every row after the diffed updates, so rows are refreshed even when the
                // diff reports no change.
                notifyDataSetChanged()
            }
    }
    
    
    /**
     * Called with no argument, it re-sorts the current list, for example after sortOrder changes.
     */
    fun sortOrderList(newOrderList: List<V2Order>? = null) {
        (newOrderList ?: orderList)
            .sortedWith { oldItem, newItem ->
                // An order without a date sorts as the oldest instead of failing the parse.
                val old = oldItem.createdAt?.takeIf(String::isNotBlank)?.let(Instant::parse) ?: Instant(0)
                // A non-blank string that is not ISO-8601 makes Instant.parse throw.
                val new = newItem.createdAt?.takeIf(String::isNotBlank)?.let(Instant::parse) ?: Instant(0)
                // For price sorting, a missing or non-numeric total counts as 0.0. Example with
                // "Price Lowest": totals "12.5" against "8" return 1, so the 8 order comes first.
                when(sortOrder) {
                    "Newest",
                    "Oldest" -> when {
                        // Example with "Newest": an order at millis 5 compared with one at 9
                        // returns 1, so the later order comes first.
                        old.isBefore(new) -> if (sortOrder == "Newest") 1 else -1
                        old.isEqual(new) -> 0
                        else -> if (sortOrder == "Newest") -1 else 1
                    }
                    else -> when {
                        (oldItem.total?.toDoubleOrNull() ?: 0.0) > (newItem.total?.toDoubleOrNull() ?: 0.0) ->
                            if (sortOrder == "Price Lowest") 1 else -1
                        (oldItem.total?.toDoubleOrNull() ?: 0.0) == (newItem.total?.toDoubleOrNull() ?: 0.0) ->
                            0
                        else ->
                            if (sortOrder == "Price Lowest") -1 else 1
                    }
                }
            }
            .also(::postUpdateToOrderList)
    }
}
