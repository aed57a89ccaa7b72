package com.zenvatia.printicularandroid.screen.edittemplates

/**
 * Told by the editor's bottom sheets when one of them is put away.
 */
interface BaseBottomSheetActionListener {
    fun onBottomSheetHidden(bottomSheet: EditTemplatesContract.BaseBottomSheet)
}
