/*
 * Builds the content view for a delivery warning dialog: initDialog inflates the warning layout,
 * hooks the caller's click listener to the positive button and sets the body text, and getView
 * then returns that view. Calls must follow that order, because the view is a lateinit property.
 */
package com.zenvatia.printicularandroid.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.zenvatia.printicularandroid.R

class DeliveryWarningViewHolder {
    private lateinit var view: View
    private lateinit var buttonOkay: Button
    private lateinit var textViewTitle: TextView
    private lateinit var textViewBody: TextView
    private lateinit var imageViewIcon: ImageView
    fun initDialog(context: Context, productCategories: MutableList<String>, onClickListener: View.OnClickListener) {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        // Inflated with a null parent, so the root's XML layout params are not applied here.
        view = inflater.inflate(
            R.layout.layout_shipping_option_warning,
            null
        )
        buttonOkay = view.findViewById(R.id.button_positive)
        buttonOkay.setOnClickListener(onClickListener)
        textViewTitle = view.findViewById(R.id.text_view_title)
        textViewBody = view.findViewById(R.id.text_view_text)
        var categories: String = ""
        for (category in productCategories) {
            categories += "$category, "
        }
        // Strips the trailing ", ", e.g. ["A", "B"] gives "A, B". An empty productCategories
        // leaves an empty string.
        categories = categories.removeSuffix(", ")
        textViewBody.text = context.getString(R.string.delivery_info_warning)
    }

    /**
     * Throws UninitializedPropertyAccessException if called before initDialog.
     */
    fun getView(): View {
        return view
    }
}
