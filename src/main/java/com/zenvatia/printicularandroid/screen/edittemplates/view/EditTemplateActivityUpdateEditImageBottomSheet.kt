/*
 * Hides the edit-image bottom sheet's loading state, then updates and resets its view.
 */
package com.zenvatia.printicularandroid.screen.edittemplates.view

internal fun EditTemplateActivity.updateEditImageBottomSheet() {
    editImageBottomSheet.hideLoading()
    editImageBottomSheet.updateAndResetView()
}
