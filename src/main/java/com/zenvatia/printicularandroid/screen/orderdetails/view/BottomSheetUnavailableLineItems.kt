/*
 * Bottom sheet dialog that lists line items which cannot be reordered, with positive and negative
 * buttons whose actions come from the caller. newInstance packs the items and both callbacks into
 * the fragment arguments. onCreate reads them back into lateinit fields, and onCreateView inflates
 * the binding. onViewCreated then wires the list and the buttons to those fields, so it relies on
 * onCreate having filled them first. onResume opens the sheet fully and turns any move away from
 * fully expanded into a dismissal.
 */
package com.zenvatia.printicularandroid.screen.orderdetails.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galvaren.printicularsdk.model.jsonapi.V2LineItem
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.BottomSheetUnavailableLineItemsBinding
import java.io.Serializable

class BottomSheetUnavailableLineItems : BottomSheetDialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var title: TextView
    private lateinit var lineItems: List<V2LineItem>
    private lateinit var buttonPositive: Button
    private lateinit var buttonNegative: Button
    private lateinit var onPositivePress: () -> Unit
    private lateinit var onNegativePress: () -> Unit
    private lateinit var binding: BottomSheetUnavailableLineItemsBinding

    companion object {
        private const val LINE_ITEMS = "line_items"
        private const val ON_POSITIVE_PRESS = "on_positive_press"
        private const val ON_NEGATIVE_PRESS = "on_negative_press"
        const val TAG = "BottomSheetUnavailableLineItems"

        /**
         * Items and callbacks are stored in the arguments bundle rather than in constructor
         * fields, so onCreate must read them back under the same keys.
         */
        fun newInstance(lineItems: List<V2LineItem>,
                        onPositiveButtonPress: () -> Unit,
                        onNegativeButtonPress: () -> Unit): BottomSheetUnavailableLineItems {

            val bundle = bundleOf(
                LINE_ITEMS to lineItems as? Serializable,
                ON_POSITIVE_PRESS to onPositiveButtonPress as? Serializable,
                ON_NEGATIVE_PRESS to onNegativeButtonPress as? Serializable
            )

            return BottomSheetUnavailableLineItems().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A value that is missing from the bundle or has the wrong type is skipped, which leaves
        // the matching lateinit field unset.
        arguments?.let { args ->
            (args.getSerializable(LINE_ITEMS) as? List<V2LineItem>)?.let {
                lineItems = it
            }
            (args.getSerializable(ON_POSITIVE_PRESS) as? () -> Unit)?.let {
                onPositivePress = it
            }
            (args.getSerializable(ON_NEGATIVE_PRESS) as? () -> Unit)?.let {
                onNegativePress = it
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // design_bottom_sheet is the Material frame that holds the sheet; if the dialog or that
        // frame is absent, no behaviour changes are applied.
        dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let {

            BottomSheetBehavior.from(it).apply {
                // Expanding with a peek height of 0 leaves the sheet with no partly open resting
                // state.
                state = BottomSheetBehavior.STATE_EXPANDED
                peekHeight = 0
                // Collapsed, half-expanded and hidden all dismiss the dialog, so dragging the
                // sheet down closes it instead of parking it part way.
                addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        when (newState) {
                            BottomSheetBehavior.STATE_HIDDEN,
                            BottomSheetBehavior.STATE_COLLAPSED,
                            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                                dismiss()
                            }
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // The binding is kept in a field so onViewCreated can reach the inflated views;
        // attachToParent is false because the fragment framework adds the root itself.
        return BottomSheetUnavailableLineItemsBinding
            .inflate(inflater, container, false)
            .also { binding = it }
            .root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            recyclerView = recyclerViewOrderItems
            // OrderDetailsInvalidLineItemsAdapter builds the rows, so only items whose
            // isReOrderable is false appear; the click listener passed here does nothing.
            recyclerView.adapter = OrderDetailsInvalidLineItemsAdapter(lineItems, true) {}
            title = textViewTitle
            // Inside with(binding), the names buttonPositive and buttonNegative refer to the
            // binding's views, so the this@ qualifier is needed to assign the fragment's fields of
            // the same name.
            this@BottomSheetUnavailableLineItems.buttonPositive = buttonPositive.apply {
                // The listener calls onPositivePress only at click time, so that field must have
                // been set in onCreate before the user taps.
                setOnClickListener { onPositivePress() }
            }
            this@BottomSheetUnavailableLineItems.buttonNegative = buttonNegative.apply {
                setOnClickListener { onNegativePress() }
            }
        }
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme
}
