package com.zenvatia.printicularandroid.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.zenvatia.printicularandroid.R
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.model.DialogData
import com.zenvatia.printicularandroid.model.DialogType

/**
 * Shows errors to the user (snack bars and dialogs) and turns errors into text for reports.
 */
object ErrorUtils {

    /**
     * The SDK error's code and message, or the error's class and message.
     */
    @JvmStatic
    fun getErrorFromThrowable(throwable: Throwable?): String = when (throwable) {
        null -> "Unknown error"
        is PrinticularSdkError -> "${throwable.code}: ${throwable.msg}"
        else -> "${throwable.javaClass.simpleName}: ${throwable.message}"
    }

    /**
     * Does nothing for an empty message or a context that is no longer shown.
     */
    @JvmStatic
    fun displaySnackBar(context: Context?, view: View?, message: String?) {
        if (view == null || message.isNullOrEmpty() || (context as? Activity)?.isFinishing == true) {
            return
        }
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
    }

    @JvmStatic
    fun displaySnackBar(view: View, @StringRes messageResId: Int) {
        Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG).show()
    }

    /**
     * A snack bar whose action opens the app's permission settings.
     */
    @JvmStatic
    fun displaySnackBarWithPermissionAction(context: Context, view: View, @StringRes messageResId: Int) {
        Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG)
            .setAction(R.string.settings) { GeneralUtils.goToAppPermissionSettings(context) }
            .show()
    }

    /**
     * Shows the message in a dialog with an OK button and reports the dialog.
     */
    @JvmStatic
    fun displayGeneralErrorDialog(
        context: Context,
        message: String?,
        tracker: AnalyticsTracker,
        dialogType: DialogType,
        errorMessage: String?,
        httpErrorCode: String?,
        autoPilotErrorCode: String?
    ) {
        if ((context as? Activity)?.isFinishing == true) {
            return
        }
        val title = context.getString(R.string.error_title)
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message ?: context.getString(R.string.error_general))
            .setPositiveButton(R.string.btn_ok, null)
            .show()
        tracker.logDialog(
            DialogData(
                System.currentTimeMillis(),
                dialogType,
                message,
                context.javaClass.simpleName,
                title,
                listOfNotNull(errorMessage, httpErrorCode, autoPilotErrorCode).joinToString(" ").ifEmpty { null }
            )
        )
    }

    /**
     * True when a network is connected; otherwise a no-connection dialog is shown and false
     * returned.
     */
    @JvmStatic
    fun checkNetworkAndDisplayErrorDialogIfNeeded(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
            return true
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.ncd_title)
            .setMessage(R.string.ncd_message)
            .setPositiveButton(R.string.btn_ok, null)
            .show()
        return false
    }
}
