package com.zenvatia.printicularandroid.ui

import android.content.Context
import android.content.res.ColorStateList
import android.widget.Button
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.settings.ButtonResolver
import com.zenvatia.printicularandroid.settings.ButtonSettings
import com.zenvatia.printicularandroid.util.PrintServiceUtils

/**
 * Styles the order buttons after the order's retailer.
 */
object ButtonInflater {

    /**
     * The delivery look, or the pickup look of the order's print service and store, for the
     * order's country.
     */
    fun getButtonSettings(context: Context, printicularOrder: PrinticularOrder, isDelivery: Boolean): ButtonSettings {
        val countryCode = PrintServiceUtils.getCountryCodeRespectReorder(context, printicularOrder)
        return if (isDelivery) {
            ButtonResolver.getDeliverySettings(countryCode)
        } else {
            ButtonResolver.getPickupSettings(
                countryCode,
                printicularOrder.printService?.id?.toIntOrNull() ?: 0,
                printicularOrder.store
            )
        }
    }

    fun setBackground(button: Button, @ColorInt color: Int) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color))
    }
}
