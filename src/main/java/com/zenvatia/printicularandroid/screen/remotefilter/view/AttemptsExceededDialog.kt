/*
 * Shows a modal alert that the attempt limit for the AI filter has been reached, with OK and
 * Cancel buttons. The buttons only call the supplied callbacks. The dialog stays on screen until
 * the caller stops composing it.
 */
package com.zenvatia.printicularandroid.screen.remotefilter.view

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zenvatia.printicularandroid.R

@Composable
fun AttemptsExceededDialog(
    dismissRequest: () -> Unit,
    onConfirmationRequest: () -> Unit
) {
    // Both strings are resolved during composition, so they follow the current locale and
    // configuration.
    val title = stringResource(id = R.string.ai_filter_attempt_limit_exceeded_title)
    val text = stringResource(id = R.string.ai_filter_attempt_limit_exceeded_body)

    AlertDialog(
        // Tapping outside the dialog does not close it; one of the buttons must be used
        onDismissRequest = { },
        confirmButton = {
            TextButton(onClick = { onConfirmationRequest() }) { Text(text = stringResource(id = R.string.btn_ok)) }
        },
        dismissButton = {
            TextButton(onClick = { dismissRequest() }) { Text(text = stringResource(id = R.string.btn_cancel)) }
        },
        title = { Text(text = title) },
        text = { Text(text = text) }
    )
}
