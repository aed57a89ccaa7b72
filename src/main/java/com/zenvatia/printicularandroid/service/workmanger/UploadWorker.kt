/*
 * Uploads the current order's pending photos as a background WorkManager job. createWork fetches
 * the order from the application, and prepareUpload gathers pending uploadables and counts.
 * uploadPhotosWithNewUploader then renews Google Photos links if they have expired and passes the
 * list to the SDK. The SDK calls back into this same worker for progress, success and failure, and
 * those callbacks share its count fields. The job ends as a success or as a failure carrying
 * ERROR_CODE and ERROR_MESSAGE, and the companion enqueues or cancels it under a single unique
 * work name.
 */
package com.zenvatia.printicularandroid.service.workmanger

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.api.callback.PrinticularUploadCallback
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.zenvatia.photokit.models.Photo
import com.zenvatia.photokit.source.V2GooglePhotosSource
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.util.PhotoKitUtils
import com.zenvatia.printicularandroid.util.UploadUtils

import io.reactivex.Single

import timber.log.Timber

/**
 * Acts as the SDK's upload callback, so the SDK's reports update this instance's counters.
 */
class UploadWorker(appContext: Context, workerParams: WorkerParameters) :
    RxWorker(appContext, workerParams), PrinticularUploadCallback<List<Image>> {

    /**
     * Assigned in createWork before anything else reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var printicularOrder: PrinticularOrder
    /**
     * Counts every uploadable across all order items, uploaded or not, and is also sent with the
     * failure analytics.
     */
    var totalCount: Int = 0
    /**
     * Starts at the number already uploaded and rises by one per onProgress call.
     */
    var uploadingCount: Int = 0
    /**
     * Holds the pending uploadables from every order item; renewal may replace entries in place.
     */
    var unuploadedPhotos: ArrayList<Uploadable> = ArrayList()

    override fun createWork(): Single<Result> {
        printicularOrder = PrinticularApplication.getPrinticularOrder()
        return prepareUpload()
    }

    private fun prepareUpload(): Single<Result> {
        // Resets the fields so the sums below start from zero each time this runs.
        totalCount = 0
        uploadingCount = 0
        unuploadedPhotos = arrayListOf()
        for (orderItem in printicularOrder.v2OrderItems) {
            val temp = UploadUtils.getUnuploadedPhotosInOrderItem(orderItem)
            if (temp.isNotEmpty()) {
                unuploadedPhotos.addAll(temp)
            }
            // Added for every order item, even one with nothing pending.
            totalCount += UploadUtils.getTotalUploadables(orderItem).size
        }

        // With nothing pending, the job succeeds without renewing links or calling the SDK.
        return if (unuploadedPhotos.isEmpty()) {
            Single.just(Result.success())
        } else {
            // For example, a total of 10 with 4 pending starts progress at 6, so it ends at 10
            // after four onProgress calls.
            uploadingCount = totalCount - unuploadedPhotos.size
            Timber.i("Uploading Count totalCount: $totalCount")
            Timber.i("Uploading Count unuploadedPhotos: ${unuploadedPhotos.size}")
            Timber.i("Uploading Count Init Value: $uploadingCount")
            uploadPhotosWithNewUploader()
        }
    }

    private fun uploadPhotosWithNewUploader(): Single<Result> {
        val sharedPreferences =
            applicationContext.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)

        // If the SDK's Maybe completes empty, flatMapSingle signals NoSuchElementException, which
        // the non-SDK branch of onErrorReturn turns into a failure.
        return renewGooglePhotoIfNeeded()
            .flatMapMaybe {
                // Renewed photos are written back into unuploadedPhotos, so the field is uploaded
                PrinticularSDK.shared(sharedPreferences)
                    .beginPhotoUploadProcess(sharedPreferences, unuploadedPhotos as List<Photo>, this@UploadWorker)
            }
            .doOnSuccess { images ->
                onSuccess(images)
            }
            .flatMapSingle {
                // The images have already been applied in doOnSuccess, so only the status travels
                // on.
                Single.just(Result.success())
            }
            .onErrorReturn { throwable ->
                Timber.e(throwable)
                // Stays 0 for non-SDK errors or when the SDK error has no code.
                var errorCode = 0
                val errorMessage: String?
                when (throwable) {
                    is PrinticularSdkError -> {
                        // Sends SDK errors through the same handler the SDK's own failure callback
                        // uses, so analytics logs them too.
                        onFailure(throwable)
                        errorMessage = throwable.msg
                        // A null code falls back to 0.
                        errorCode = throwable.code?.toInt() ?: 0
                    }
                    else -> {
                        // Other throwables are wrapped in an error with code "0", so
                        // handleSdkError receives the same shape; the message joins the class name
                        // and the throwable's message.
                        errorMessage = "${throwable.javaClass.canonicalName!!} ${throwable.message}"
                        onFailure(
                            PrinticularSdkError(
                                "0",
                                "0",
                                "Upload Worker Error",
                                errorMessage,
                                null
                            )
                        )
                    }
                }
                // Observers of this work's info read the failure details from these keys.
                val data = Data.Builder()
                    .putInt(ERROR_CODE, errorCode)
                    .putString(ERROR_MESSAGE, errorMessage)
                    .build()
                // Returns failure rather than retry, so WorkManager does not reschedule this
                // request.
                Result.failure(data)
            }
    }

    /**
     * Renews only when at least one pending item comes from Google, the source is a
     * V2GooglePhotosSource and its token has expired; otherwise it returns the list unchanged.
     */
    private fun renewGooglePhotoIfNeeded(): Single<List<Uploadable>> {
        var shouldRenewGooglePhoto = false
        for (photo in unuploadedPhotos) {
            if (photo.sourceType == SourceTypeEnum.GOOGLE) {
                shouldRenewGooglePhoto = true
                break
            }
        }

        // The safe cast gives null for any other source type, and a null source skips renewal.
        val googlePhotosSource = PhotoKitUtils.getSource(EnumSourceType.GOOGLE_PHOTOS)
                as? V2GooglePhotosSource

        return if (shouldRenewGooglePhoto && googlePhotosSource != null && googlePhotosSource.isTokenExpired(applicationContext)) {
            Timber.d("Google photo token is expired")
            googlePhotosSource
                .renewGooglePhotos(unuploadedPhotos, applicationContext)
                .flatMapSingle { photoList ->
                    for (temp in photoList) {
                        Timber.d("Re-fetched ${photoList.size} google photos")
                        // Matches renewed photos to pending entries by id; a pending entry with no
                        // match keeps its old value.
                        val i = unuploadedPhotos.indexOfFirst {
                            temp.id == it.id
                        }
                        if (i >= 0 && i < unuploadedPhotos.size) {
                            // Replace own unuploaded item with new temporary link
                            unuploadedPhotos[i] = temp
                        }
                    }
                    // Emits the same list object that was just modified, not a copy.
                    Single.just<List<Uploadable>>(unuploadedPhotos)
                }.firstOrError()
        } else {
            Timber.d("Google photo token is not expired")
            Single.just(unuploadedPhotos)
        }
    }

    /**
     * Counts one item per call whatever the progress value, so UPLOAD_PROGRESS is a count of items
     * and not a percentage.
     */
    override fun onProgress(progress: Double?, photoId: String, image: Any) {
        uploadingCount++
        val outputData = Data.Builder()
            .putInt(UPLOAD_PROGRESS, uploadingCount)
            .build()
        setProgressAsync(outputData)
    }

    override fun onImageFailure(throwable: Throwable) {
        Timber.e(throwable)
    }

    /**
     * Writes the uploaded images into order items read again from the application, not from the
     * field.
     */
    override fun onSuccess(images: List<Image>) {
        Timber.i("Upload Successfully")
        UploadUtils.setImageAsset(
            images.toTypedArray(),
            PrinticularApplication.getPrinticularOrder().v2OrderItems
        )
    }

    override fun onFailure(printicularSdkError: PrinticularSdkError) {
        handleSdkError(printicularSdkError)
    }

    /**
     * Logs the failure to analytics and Timber; for code "8000" it also logs each nested error.
     */
    private fun handleSdkError(printicularSdkError: PrinticularSdkError) {
        (applicationContext as PrinticularApplication)
            .analyticsTracker
            .logError("background_upload_failed", null, totalCount,
                printicularSdkError.code, printicularSdkError.msg)
        Timber.e("Upload Failed: ${printicularSdkError.code}, ${printicularSdkError.msg}")
        if (printicularSdkError.code == "8000") {
            // Data that is not a list is treated as empty, and list elements that are not SDK
            // errors are dropped.
            val data = printicularSdkError.data as? List<*> ?: emptyList<Any>()
            val errorList = data.filterIsInstance<PrinticularSdkError>()
            for (error in errorList) {
                (applicationContext as PrinticularApplication)
                    .analyticsTracker
                    .logError("background_upload_error_details", null, null,
                        error.code, error.msg)
                Timber.e("Upload Failed Details: ${error.code}, ${error.msg}")
            }
        }
    }

    companion object {
        const val UNIQUE_WORK_NAME_UPLOAD = "unique_work_name_upload"
        const val UPLOAD_PROGRESS = "upload_progress"
        const val ERROR_CODE = "error_code"
        const val ERROR_MESSAGE = "error_message"

        /**
         * Resolves the WorkManager instance from the context and delegates to the overload below.
         */
        fun startBackgroundUpload(applicationContext: Context, policy: ExistingWorkPolicy) {
            val instance = WorkManager.getInstance(applicationContext)
            startBackgroundUpload(instance, policy)
        }

        fun startBackgroundUpload(workManager: WorkManager, policy: ExistingWorkPolicy) {
            // The request runs only while a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val uploadRequest = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(constraints)
                .build()

            // The policy decides what happens to an upload already queued or running under this
            // name.
            workManager.enqueueUniqueWork(UNIQUE_WORK_NAME_UPLOAD, policy, uploadRequest)
        }

        fun cancelBackgroundUpload(workManager: WorkManager) {
            // Cancels whichever request currently holds the unique name.
            workManager.cancelUniqueWork(UNIQUE_WORK_NAME_UPLOAD)
        }
    }
}
