/*
 * Saves or clears the persisted cart through WorkManager. orderRetainerSave and orderRetainerClear
 * enqueue a one-time request tagged with its action. createWork then builds a retainer over the
 * cart preferences and runs the matching Completable.
 */
package com.zenvatia.printicularandroid.service.ordersaver

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.zenvatia.printicularandroid.PrinticularApplication
import io.reactivex.Single

/**
 * Saves the application's cart, or clears the saved one, in the background. Requests run one after
 * another in the order they were made.
 */
class OrderRetainerWorker(appContext: Context, workerParams: WorkerParameters) :
    RxWorker(appContext, workerParams) {

    override fun createWork(): Single<Result> {
        val retainer = getRetainer(applicationContext)
        // An unknown or missing action fails the work without touching storage.
        val work = when (inputData.getString(KEY_ACTION)) {
            // The order is read when the work runs, not when the request was enqueued. A save
            // therefore stores the cart as it stands at that moment.
            ACTION_SAVE -> retainer.saveOrder(PrinticularApplication.getPrinticularOrder())
            ACTION_CLEAR -> retainer.clearOrder()
            else -> return Single.just(Result.failure())
        }
        // A completed save or clear reports success. Any error becomes failure rather than retry,
        // so that request is not run again.
        return work
            .toSingleDefault(Result.success())
            .onErrorReturnItem(Result.failure())
    }

    companion object {
        const val PREFS_NAME = "com.galvaren.photoprintsplus.order"
        private const val UNIQUE_WORK_NAME = "order_retainer_work"
        private const val KEY_ACTION = "action"
        private const val ACTION_SAVE = "save"
        private const val ACTION_CLEAR = "clear"

        /**
         * The retainer over the cart's preferences file.
         */
        fun getRetainer(context: Context): SharedPreferencesOrderRetainer =
            SharedPreferencesOrderRetainer(
                (context.applicationContext as PrinticularApplication).analyticsTracker,
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )

        fun orderRetainerSave(context: Context) {
            enqueue(context, ACTION_SAVE)
        }

        fun orderRetainerClear(context: Context) {
            enqueue(context, ACTION_CLEAR)
        }

        private fun enqueue(context: Context, action: String) {
            val request = OneTimeWorkRequest.Builder(OrderRetainerWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_ACTION, action).build())
                .build()
            // All requests share one unique name. APPEND_OR_REPLACE queues each new request behind
            // the existing chain, or starts a fresh chain if the earlier one failed or was
            // cancelled, so a single failure does not block later requests.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
