package com.zenvatia.printicularandroid.service.ordersaver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Follows the loading of a saved cart: the retainer first tells how many items it will check, then
 * reports each checked item. Once all are checked (at once for an empty cart) the completion action
 * runs, one time.
 */
class OrderRetainerBroadcastReceiver : BroadcastReceiver() {
    private var onComplete: (() -> Unit)? = null
    private var imageCount: Int? = null
    private var checkedCount = 0

    fun setOnComplete(action: () -> Unit) {
        onComplete = action
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_IMAGE_COUNT_KNOWN -> {
                imageCount = intent.getIntExtra(SharedPreferencesOrderRetainer.IMAGE_COUNT, 0)
                checkedCount = 0
            }
            ACTION_IMAGE_CHECKED -> checkedCount++
            else -> return
        }
        val count = imageCount ?: return
        if (checkedCount >= count) {
            val action = onComplete
            onComplete = null
            action?.invoke()
        }
    }

    companion object {
        const val ACTION_IMAGE_COUNT_KNOWN = "com.zenvatia.printicularandroid.service.ordersaver.action_image_count_known"
        const val ACTION_IMAGE_CHECKED = "com.zenvatia.printicularandroid.service.ordersaver.action_image_checked"

        fun intentFilter(): IntentFilter = IntentFilter().apply {
            addAction(ACTION_IMAGE_COUNT_KNOWN)
            addAction(ACTION_IMAGE_CHECKED)
        }
    }
}
