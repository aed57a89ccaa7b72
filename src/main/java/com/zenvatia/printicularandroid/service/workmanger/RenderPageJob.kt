/*
 * Builds the uploads for one template page while holding a permit from a semaphore that is shared
 * across pages. Region images that are missing are built, stored on their regions and added to a
 * shared images list, and the page's SVG file holder is added after them.
 */
package com.zenvatia.printicularandroid.service.workmanger

import com.galvaren.core.models.Uploadable
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.extensions.getComponentImage
import com.zenvatia.printicularandroid.extensions.isMultiImageProduct
import com.zenvatia.printicularandroid.extensions.isPhotoBookProduct
import com.zenvatia.printicularandroid.extensions.getSvgFileHolder
import com.zenvatia.printicularandroid.model.TemplatePageConfiguration
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class RenderPageJob(private val requestSemaphore: Semaphore,
                            private val pageConfiguration: TemplatePageConfiguration,
                            private val product: IProduct?,
                            private val worker: RenderWorker,
                            private val isProductFirstOrderItem: Boolean,
                            private val lineItem: V2LineItem,
                            private val s3Bucket: String,
                            private val deviceId: String,
                            private val images: MutableList<Uploadable>,
                            private val index: Int) {

  suspend fun run() {
    requestSemaphore.withPermit {
      pageConfiguration.regionConfigurations.forEach { configuration ->

        val componentImage = configuration.componentImage

        // A region whose image is already uploaded is skipped. A null image, or one that is not
        // yet uploaded, falls through and gets a new image built for it.
        if (componentImage?.isUploaded == true) {
          return@forEach
        }

        // With a null product nothing is built here, and the region keeps whatever image it had.
        product?.getComponentImage(configuration, worker.appContext)?.let {
          configuration.componentImage = it
          it.setRemoteFileLocation(s3Bucket, deviceId)
          images.add(it)
        }
      }

      pageConfiguration.getSvgFileHolder(product,
        worker.appContext,
        isProductFirstOrderItem,
        lineItem)
        ?.let { svgFileHolder ->
          images.add(svgFileHolder)

          if (product?.isPhotoBookProduct() == true || product?.isMultiImageProduct() == true) {
            // Counts down from the photo count by page index. For example, with 10 photos page 0
            // gets 10 and page 3 gets 7.
            svgFileHolder.sortOrder = lineItem.photos.size - index
          }
        }
    }
  }

}
