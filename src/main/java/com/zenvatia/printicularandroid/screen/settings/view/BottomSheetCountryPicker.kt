/*
 * Builds a bottom sheet of tappable text rows from values set up front. newInstance stores the
 * region names and the actions object in the fragment's arguments. onCreateView inflates the
 * layout and keeps its binding. onViewCreated then reads both arguments back and adds one row per
 * name to the binding's country layout. Because the rows come only from the arguments, a sheet
 * made without newInstance shows no rows.
 */
package com.zenvatia.printicularandroid.screen.settings.view

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.galvaren.printicularsdk.model.jsonapi.base.IClientRegion
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.databinding.BottomSheetCountryPickerBinding
import com.zenvatia.printicularandroid.screen.settings.SettingsContract

/**
 * Sheet listing the client's regions by display name; picking one hands the name to the
 * settings screen and closes the sheet.
 */
class BottomSheetCountryPicker : BottomSheetDialogFragment() {

    companion object {
        private const val REGION_NAMES = "region_names"
        private const val ACTIONS = "actions"

        fun newInstance(
            regions: List<IClientRegion>,
            actions: SettingsContract.CountryPickerActions
        ): BottomSheetCountryPicker = BottomSheetCountryPicker().apply {
            // Regions without a display name are dropped, so there can be fewer rows than regions.
            // The actions are read back with getSerializable, so they must be storable in a Bundle
            // as a Serializable.
            arguments = bundleOf(
                REGION_NAMES to ArrayList(regions.mapNotNull { it.displayName }),
                ACTIONS to actions
            )
        }
    }

    private lateinit var binding: BottomSheetCountryPickerBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        BottomSheetCountryPickerBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val names = arguments?.getStringArrayList(REGION_NAMES).orEmpty()
        // A missing or wrong-typed value becomes null, and then a tap only closes the sheet.
        val actions = arguments?.getSerializable(ACTIONS) as? SettingsContract.CountryPickerActions
        // The same dimension pads each row above and below only, so the text starts at the
        // layout's edge.
        val padding = resources.getDimensionPixelSize(R.dimen.default_padding)
        names.forEach { name ->
            binding.layoutCountries.addView(TextView(requireContext()).apply {
                text = name
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setPadding(0, padding, 0, padding)
                setOnClickListener {
                    actions?.onCountrySelected(name)
                    dismiss()
                }
            })
        }
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme
}
