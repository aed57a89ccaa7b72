package com.zenvatia.printicularandroid.ui.paymentmethod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvaren.printicularsdk.model.jsonapi.paymentconfigs.PaymentConfiguration
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenvatia.printicularandroid.databinding.BottomSheetPaymentMethodBinding
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.util.ClientPrintServiceUtils

/**
 * Lists the payment methods of the order's print service; a tap hands the chosen one to the
 * caller, which dismisses the sheet.
 */
class BottomSheetPaymentMethod : BottomSheetDialogFragment() {
    private var printicularOrder: PrinticularOrder? = null
    private var onPaymentMethodSelected: ((PaymentConfiguration) -> Unit)? = null

    companion object {
        fun newInstance(
            printicularOrder: PrinticularOrder,
            onPaymentMethodSelected: (PaymentConfiguration) -> Unit
        ): BottomSheetPaymentMethod {
            val bottomSheet = BottomSheetPaymentMethod()
            bottomSheet.printicularOrder = printicularOrder
            bottomSheet.onPaymentMethodSelected = onPaymentMethodSelected
            return bottomSheet
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, restored process) without its order and callback:
        // closed, so that the caller's button shows a working sheet again.
        if (onPaymentMethodSelected == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BottomSheetPaymentMethodBinding.inflate(inflater, container, false)
        binding.recyclerViewPaymentMethods.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerViewPaymentMethods.adapter = PaymentMethodAdapter(
            ClientPrintServiceUtils.getPaymentConfigs(printicularOrder),
            onPaymentMethodSelected
        )
        return binding.root
    }
}
