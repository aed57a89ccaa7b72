package com.zenvatia.printicularandroid.util

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenvatia.printicularandroid.R

/**
 * Notices shown once per install. The South African privacy notice counts as shown once it has
 * been on screen.
 */
object FirstTimeDialogUtils {
    private const val PREFS_NAME = "General"
    private const val KEY_SOUTH_AFRICAN_PRIVACY_SHOWN = "HasShownSouthAfricanPrivacyDialog"

    fun hasShownSouthAfricanPrivacyDialog(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SOUTH_AFRICAN_PRIVACY_SHOWN, false)

    /**
     * The notice, with a button that opens the privacy policy at privacyUrl.
     */
    fun getSouthAfricanPrivacyDialog(context: Context, privacyUrl: Uri): Dialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.privacy_notice_title)
            .setMessage(R.string.privacy_notice_message)
            .setPositiveButton(R.string.btn_ok, null)
            .setNeutralButton(R.string.privacy_notice_policy) { _, _ ->
                context.startActivity(Intent(Intent.ACTION_VIEW, privacyUrl))
            }
            .create()
            .apply {
                setOnShowListener {
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(KEY_SOUTH_AFRICAN_PRIVACY_SHOWN, true).apply()
                }
            }
}
