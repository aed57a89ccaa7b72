package com.zenvatia.printicularandroid.core

import androidx.annotation.StringRes
import com.zenvatia.printicularandroid.model.ApiCallName
import com.zenvatia.printicularandroid.model.DialogType

/**
 * What every screen can show for its presenter: progress, error messages and error dialogs.
 */
interface BaseView {
    fun showLoading(apiCall: ApiCallName? = null)

    fun hideLoading()

    fun showErrorMessage(message: String?)

    fun showErrorMessage(@StringRes errorResId: Int, vararg args: String)

    fun showErrorDialog(
        message: String?,
        title: String?,
        dialogType: DialogType,
        screenName: String,
        errorMessage: String?,
        httpErrorCode: String?,
        autoPilotErrorCode: String?
    )
}
