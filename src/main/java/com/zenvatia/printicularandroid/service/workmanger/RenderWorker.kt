/*
 * Renders one line item's template pages as background work that needs a network connection. The
 * companion enqueues a one-time request that carries the order item and line item positions.
 * doWork reads those positions, finds the line item in the application's order, renders all of its
 * pages at once through RenderPageJob, and writes the resulting component and primary images back
 * onto the line item.
 */
package com.zenvatia.printicularandroid.service.workmanger

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.PrinticularApplication
import com.zenvatia.printicularandroid.model.ComponentImage
import com.zenvatia.printicularandroid.model.PrimaryImage
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.ProductFirstOrderItem
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class RenderWorker(val appContext: Context, private val params: WorkerParameters) : CoroutineWorker(appContext, params) {
  companion object {
    const val ORDER_ITEM_INDEX_KEY = "order_item_index_key"
    const val LINE_ITEM_INDEX_KEY = "line_item_index_key"

    /**
     * Returns the request ID, which cancelBackgroundRender needs later to stop this work.
     */
    fun startBackgroundRender(
      workManager: WorkManager,
      orderItemPosition: Int,
      lineItemPosition: Int
    ): UUID {
      val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

      val renderWorkRequests =
        OneTimeWorkRequestBuilder<RenderWorker>()
          .setInputData(
            workDataOf(
              ORDER_ITEM_INDEX_KEY to orderItemPosition,
              LINE_ITEM_INDEX_KEY to lineItemPosition
            )
          ).addTag("RenderWorker")
          .setConstraints(constraints)
          .build()

      workManager.enqueue(renderWorkRequests)

      return renderWorkRequests.id
    }

    fun cancelBackgroundRender(
      workManager: WorkManager,
      renderWorkerID: UUID
    ) {
      workManager.cancelWorkById(renderWorkerID)
    }
  }

  lateinit var printicularOrder: PrinticularOrder

  override suspend fun doWork(): Result {
    try {
      // A missing key yields -1, which makes the list lookups below throw, so the work ends as a
      // failure.
      val orderItemIndex = params.inputData.getInt(ORDER_ITEM_INDEX_KEY, -1)
      val lineItemIndex = params.inputData.getInt(LINE_ITEM_INDEX_KEY, -1)

      printicularOrder = PrinticularApplication.getPrinticularOrder()

      val orderItem = printicularOrder.v2OrderItems[orderItemIndex]

      val lineItem = orderItem.lineItems[lineItemIndex]

      val product = lineItem.product

      val updatedImages = arrayListOf<Uploadable>()
      // A null upload bucket becomes an empty string. The device ID comes from the SDK instance
      // built on the app's private preferences.
      updatedImages.addAll(getUnrenderedUploadableImages(lineItem,
        product,
        orderItem is ProductFirstOrderItem,
        printicularOrder.client.uploadBucket ?: "",
        PrinticularSDK.shared(appContext.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)).deviceId))


      printicularOrder.client.apply {
        // Sets the remote location on each returned component image again, using the same bucket
        // and device ID that rendering used.
        updatedImages.filterIsInstance<ComponentImage>().forEach {
          it.setRemoteFileLocation(uploadBucket
            ?: "",
            PrinticularSDK.shared(appContext.getSharedPreferences("com.galvaren.photoprintsplus", Context.MODE_PRIVATE)).deviceId)
        }
      }

      // Only component images and primary images are kept. Any other upload in the list is not
      // written to the line item.
      val componentImages = arrayListOf<ComponentImage>()
      componentImages.addAll(updatedImages.filterIsInstance<ComponentImage>())

      val primaryImages = arrayListOf<PrimaryImage>()
      primaryImages.addAll(updatedImages.filterIsInstance<PrimaryImage>())

      lineItem.apply {
        setComponentImages(componentImages)
        setPrimaryImages(primaryImages)
      }

      // Clearing happens only after both typed lists have been copied out, so the lists handed to
      // the line item keep their contents.
      updatedImages.clear()

      return Result.success()
    } catch (e: Throwable) {
      // Any throwable, including a bad index, is printed and reported as a failure, and
      // WorkManager does not retry a failed result.
      e.printStackTrace()
      return Result.failure()
    }
  }

  private suspend fun getUnrenderedUploadableImages(lineItem: V2LineItem,
                                                    product: IProduct?,
                                                    isProductFirstOrderItem: Boolean,
                                                    s3Bucket: String,
                                                    deviceId: String): List<Uploadable> {
    val images = mutableListOf<Uploadable>()

    // At most this many pages render at the same time.
    val limit = 8
    // Once eight pages are in flight, the rest wait for a permit inside RenderPageJob.run.
    val requestSemaphore = Semaphore(limit)

    // coroutineScope returns only after the IO job and every per-page child have finished. So the
    // join below finds the job already complete, and images is already fully filled.
    val job = coroutineScope { launch(Dispatchers.IO) {
      // Each page gets its own child coroutine and its position, which RenderPageJob uses for the
      // SVG sort order.
      lineItem.templatePageConfigurations.forEachIndexed { index, pageConfiguration ->
        launch {
          RenderPageJob(requestSemaphore,
            pageConfiguration,
            product,
            this@RenderWorker,
            isProductFirstOrderItem,
            lineItem,
            s3Bucket,
            deviceId,
            images,
            index).run()
        }
      }
    } }

    job.join()

    return images
  }

}
