/*
 * Polls the backend through the Printicular SDK until it stops reporting maintenance mode.
 * startMaintenanceObservation enqueues one uniquely named, network-bound request, and each run
 * fetches the client configuration and maps the outcome to a WorkManager result. A maintenance
 * error yields a retry, so WorkManager reruns the request with exponential backoff. A completed
 * call or any other SDK error ends the chain, and cancelWork stops it by the same name.
 */
package com.zenvatia.printicularandroid.service.workmanger

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import io.reactivex.Single
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

class MaintenanceWorker(appContext: Context, workerParams: WorkerParameters) :
    RxWorker(appContext, workerParams) {

    /**
     * Wraps the suspending SDK call in runBlocking inside Single.create, so the worker's thread
     * waits for the call and the Single emits exactly one Result.
     */
    override fun createWork(): Single<Result> {

        count++

        return Single.create<Result> { emitter ->

                    runBlocking {
                        // Only PrinticularSdkError is caught here; any other exception from the
                        // call reaches the Single as an error instead of a Result.
                        try {

                            PrinticularSDK.shared(
                                applicationContext.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)
                            ).getClientByCountry(
                                slug = null,
                                countryCode = null,
                                productTags = "null,template-card,photo-book,photo-book-client-supplied-cover,photo-book-window-cover,t-mobile,templated-retro-print,zombie,ai-transform"
                            )
                            // The returned client data is discarded; a completed call only serves
                            // as proof that maintenance mode has ended.
                            emitter.onSuccess(Result.success())

                        } catch (ex: PrinticularSdkError) {
                            ex.printStackTrace()

                            // While maintenance mode lasts, WorkManager retries after the backoff
                            // delay; any other SDK error means maintenance is over and ends the work.
                            if (ex.isInMaintenanceMode()) {
                                emitter.onSuccess(
                                    Result.retry()
                                )
                            } else {
                                emitter.onSuccess(
                                    Result.success()
                                )
                            }
                        }
                    }
        }
    }

    companion object {

        const val UNIQUE_WORK_NAME_MAINTENANCE = "maintenance_mode_work"

        private var count: Int = 0

        /**
         * Seconds. WorkManager raises any backoff below its 10-second minimum, so retries wait
         * about 10, 20 and 40 seconds, doubling each attempt.
         */
        const val BACK_OFF_DELAY = 5.toLong()

        const val ERROR_MESSAGE = "error_message"
        const val ERROR_CODE = "error_code"

        /**
         * Enqueues a unique [MaintenanceWorker] request which checks the backend
         * for the maintenance mode status.
         */
        fun startMaintenanceObservation(workManager: WorkManager) {

            // Defines Worker constraints which require an internet connection
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val maintenanceWorkRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(MaintenanceWorker::class.java)
                    .setConstraints(constraints)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,  // exponential growth of WorkRequest
                        BACK_OFF_DELAY, TimeUnit.SECONDS
                    )
                    .build()

            // KEEP ignores this request while work under the same name is still enqueued or
            // running, so repeated calls don't start parallel polls.
            workManager
                .beginUniqueWork(
                    UNIQUE_WORK_NAME_MAINTENANCE,
                    ExistingWorkPolicy.KEEP,
                    maintenanceWorkRequest
                ).enqueue()
        }

        /**
         * Called to cancel the work
         */
        fun cancelWork(workManager: WorkManager) {
            // Cancelling by the unique name also drops a retry that is still waiting out its
            // backoff delay.
            workManager.cancelUniqueWork(UNIQUE_WORK_NAME_MAINTENANCE)
        }

    }
}
