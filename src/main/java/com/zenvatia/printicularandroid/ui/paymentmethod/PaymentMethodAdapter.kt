/*
 * Turns a fixed list of payment configurations into clickable payment-method buttons.
 * onBindViewHolder chooses the label, icon and click behaviour from each configuration's runtime
 * type and passes them to a PaymentMethodViewHolder. A press hands the bound configuration back
 * through the optional callback. The list is read by index and never changed, so its size is the
 * item count.
 */
package com.zenvatia.printicularandroid.ui.paymentmethod

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PayInStoreConfig
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfiguration
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.StripeConfig
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.ItemPaymentMethodBinding

class PaymentMethodAdapter(
    private val paymentConfigs: List<PaymentConfiguration>,
    private val onButtonPress: ((PaymentConfiguration) -> Unit)?
) : RecyclerView.Adapter<PaymentMethodViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodViewHolder {
        val binding = ItemPaymentMethodBinding.inflate(
            LayoutInflater.from(parent.context), parent, false)
        return PaymentMethodViewHolder(binding)
    }

    override fun getItemCount(): Int = paymentConfigs.size

    override fun onBindViewHolder(holder: PaymentMethodViewHolder, position: Int) {
        val paymentConfiguration = paymentConfigs[position]
        // Each branch sets the text, icon and listener, because holders are recycled and would
        // otherwise keep values from an earlier position.
        when (paymentConfiguration) {
            is StripeConfig -> {
                if (paymentConfiguration.displayName.isNotNullOrEmpty()) {
                    holder.setButtonText(paymentConfiguration.displayName!!)
                } else {
                    holder.setButtonText(R.string.pay_with_stripe)
                }
                // A null, empty or whitespace-only image falls back to the bundled credit-card
                // drawable. Any other string is passed on as an image URL.
                if (paymentConfiguration.image.isNullOrBlank()) {
                    holder.setButtonIcon(R.drawable.ic_creditcards)
                } else {
                    holder.setButtonIcon(paymentConfiguration.image!!)
                }
                holder.setButtonOnClickListener {
                    // If the callback is null, the press does nothing.
                    onButtonPress?.invoke(paymentConfiguration)
                }
            }
            is PayInStoreConfig -> {
                holder.setButtonText(R.string.pay_in_store)
                // Passing null clears any icon left over from a recycled Stripe row.
                holder.setButtonIcon(null)
                holder.setButtonOnClickListener {
                    onButtonPress?.invoke(paymentConfiguration)
                }
            }
        }
    }
}
