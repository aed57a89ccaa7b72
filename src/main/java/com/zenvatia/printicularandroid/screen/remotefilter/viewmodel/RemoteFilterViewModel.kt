/*
 * Runs one order line item through a remote image transform and publishes each step as a State on
 * state, which starts as Loading in init. A transform id is picked from the product metadata,
 * using the default first and the backup after one failed request. The transform is taken from the
 * order's preloaded list or fetched from the SDK, posted for the line item's first component
 * image, and polled until it reaches a final status. A finished transform becomes photo and
 * result, which addImageToCart then writes into the line item. Each finished transform also
 * appends a millisecond timestamp to "AiTransformAttempts" in SharedPreferences, and
 * getAndApplyTransform checks that list against maxAttempts within window seconds before it
 * starts.
 */
package com.zenvatia.printicularandroid.screen.remotefilter.viewmodel

import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galvaren.core.extensions.isNotNullOrEmpty
import com.galvaren.core.models.SourceTypeEnum
import com.galvaren.printicularsdk.PrinticularSDK
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.enums.TransformStatus
import com.galvaren.printicularsdk.model.jsonapi.Image
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformType
import com.galvaren.printicularsdk.model.jsonapi.imagetransformations.ImageTransformUploadResponse
import com.zenvatia.photokit.models.Photo
import com.zenvatia.printicularandroid.analytics.AnalyticsTracker
import com.zenvatia.printicularandroid.extensions.generateTemplatePageConfiguration
import com.zenvatia.printicularandroid.model.FilterImage
import com.zenvatia.printicularandroid.model.PrinticularOrder
import com.zenvatia.printicularandroid.model.v2.V2LineItem
import com.zenvatia.printicularandroid.screen.remotefilter.model.State
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * lineItemId selects the line item inside printicularOrder, and maxAttempts and window feed only
 * the attempt limit, with window in seconds.
 */
class RemoteFilterViewModel(
    val lineItemId: String,
    private val sdk: PrinticularSDK,
    private val printicularOrder: PrinticularOrder,
    private val tracker: AnalyticsTracker,
    private val sharedPreferences: SharedPreferences,
    private val maxAttempts: Long,
    private val window: Long
) : ViewModel() {

    /**
     * Holds the last transform list passed to successfullyObtainedTransforms, whether it came from
     * the order or the SDK.
     */
    var availableTransforms: Array<ImageTransformType>? = null
    /**
     * Becomes true after the first failed transform request and is never reset, so a second
     * request failure ends in State.Error instead of another retry.
     */
    private var defaultAttempted = false
    /**
     * Stays null until a poll completes, and addImageToCart reads it, falling back to empty
     * strings for its URI and mime type when it is still null.
     */
    var photo: Photo? = null
    var result: ImageTransformUploadResponse? = null

    companion object Factory {
        const val TAG = "RemoteFilterViewModel"
        /**
         * The initializer passes every argument straight to the constructor.
         */
        fun provideFactory(
            lineItemId: String,
            sdk: PrinticularSDK,
            printicularOrder: PrinticularOrder,
            tracker: AnalyticsTracker,
            sharedPreferences: SharedPreferences,
            maxAttempts: Long,
            window: Long
        ): ViewModelProvider.Factory {
            return viewModelFactory {
                initializer {
                    RemoteFilterViewModel(
                        lineItemId,
                        sdk,
                        printicularOrder,
                        tracker,
                        sharedPreferences,
                        maxAttempts,
                        window
                    )
                }
            }
        }
    }

    val lineItem: V2LineItem?
    val defaultTransformId: String?
    val backupTransformId: String?
    var transformToUse: String?
    private val _state: MutableStateFlow<State>
    val state: StateFlow<State>


    init {
        // With no matching id, lineItem is null, so both transform ids are null and every
        // description falls back to "".
        lineItem = printicularOrder.allV2LineItems.find { v2LineItem ->
            v2LineItem.id == lineItemId
        }

        //Get default and backup transform IDs from product metadata
        defaultTransformId = lineItem?.product?.productMetaData?.defaultTransformationId
        backupTransformId = lineItem?.product?.productMetaData?.backupTransformationId
        // defaultAttempted is declared above this block and is still false here, so init always
        // starts from defaultTransformId.
        transformToUse = if (defaultAttempted) backupTransformId else defaultTransformId

        // Check if a preloaded loading image URL is available
        val loadingImageUrl = printicularOrder.availableImageTransforms
            ?.find { it.id == transformToUse }
            ?.images
            ?.find { it.metaData?.mobileMetaData?.isLoadingIndicator == true }
            ?.url

        // The first Loading state shows the first component image's fileLocation, plus a loading
        // image only if the chosen transform is already preloaded in the order.
        _state =
            MutableStateFlow(
                State.Loading(
                    lineItem?.componentImages?.firstOrNull()?.fileLocation,
                    loadingImageUrl,
                    lineItem?.product?.shortDescription ?: ""
                )
            )
        state = _state
    }

    fun onFailedToUpload() {
        _state.value = State.Error(lineItem?.product?.shortDescription ?: "")
    }

    /**
     * Entry point for a run, which ends in Loading, Idle, Error or ErrorAttemptLimitExceeded
     * depending on the limit and the SDK calls.
     */
    fun getAndApplyTransform() {
        if (hasExceededAttemptLimit()) {
            _state.value = State.ErrorAttemptLimitExceeded(lineItem?.componentImages?.firstOrNull()?.fileLocation, lineItem?.product?.shortDescription ?: "")
            return
        }

        getImageTransformTypes()
    }

    /**
     * Meant to run after a completed poll has set photo. It returns without changes when no order
     * item holds this line item or the line item has no product.
     */
    fun addImageToCart() {
        val order = printicularOrder.v2OrderItems.find {
            it.lineItems.contains(lineItem)
        } ?: return

        val lineItem = lineItem ?: return
        val product = lineItem.product ?: return

        val templateFonts = printicularOrder.templateFonts
        val templateTextColors = printicularOrder.templateTextColors
        // Strips a "px" suffix, so "12px" gives 12; anything unparsable or unset falls back to 8.
        val minTextSizePixels = printicularOrder.minimumTextSize?.replace("px", "")?.toIntOrNull() ?: 8

        val pageConfiguration = product.generateTemplatePageConfiguration(
            order,
            lineItem,
            null,
            null,
            null,
            templateTextColors,
            templateFonts,
            minTextSizePixels,
            photo
        )
        // The component images, SVG locations and primary images are cleared, leaving one page
        // configuration and one FilterImage that points at the transformed photo.
        lineItem.componentImages = listOf()
        lineItem.pageConfigurations = mutableListOf(pageConfiguration)
        lineItem.svgFileLocations = mutableListOf()
        lineItem.primaryImages.clear()
        lineItem.primaryImages.add(FilterImage(photo?.uri?.toString() ?: "", null, "image/jpg").apply{
            this.photo = this@RemoteFilterViewModel.photo
            this.isUploaded = true
            this.transformId = transformToUse
        })

        // Appends an Image entry for the transformed photo, tagged FILTER_IMAGE and carrying the
        // same transform id as the FilterImage.
        val image = Image().apply {
            this.externalUrl = photo?.uri?.toString() ?: ""
            this.sortOrder = 99
            this.source = SourceTypeEnum.FILTER_IMAGE
            this.transformId = transformToUse
            this.mimeType = photo?.mimeType ?: ""
            this.filename = photo?.fileLocation
            this.checksum = photo?.checksum
        }
        lineItem.images.add(image)
    }

    /**
     * Counts the stored timestamps that fall within the last window seconds. With window 3600 and
     * stored times 10 minutes and 2 hours old, only the first counts. An empty preference splits
     * into one blank token, which is skipped.
     */
    private fun hasExceededAttemptLimit(): Boolean {
        val serializedAttempts = sharedPreferences.getString("AiTransformAttempts", "") ?: ""
        val timestamps = serializedAttempts.split(",")
        val nowMillis = System.currentTimeMillis()
        val windowMillis = window * 1000

        val activeCount = timestamps.count { ts ->
            if (ts.isBlank()) return@count false
            val t = ts.toLong()
            (nowMillis - t) < windowMillis
        }

        // Greater or equal: with maxAttempts 3, three recent attempts are allowed and a fourth
        // is refused.
        return activeCount >= maxAttempts
    }

    /**
     * A preloaded transform is used only when the order's list holds the chosen id. An empty list
     * or a missing id triggers the SDK fetch, which runs in viewModelScope.
     */
    private fun getImageTransformTypes() {
        // Use default ID on first attempt, backup ID on second attempt
        transformToUse = if (!defaultAttempted) defaultTransformId else backupTransformId

        val preloadedTransforms = printicularOrder.availableImageTransforms
        if (preloadedTransforms.isNotNullOrEmpty()) {
            val targetTransform = preloadedTransforms.find { it.id == transformToUse }

            if (targetTransform != null) {
                successfullyObtainedTransforms(preloadedTransforms, transformToUse)
                return
            }
        }

        viewModelScope.launch {
            try {
                val list = sdk.getImageTransformTypes()
                successfullyObtainedTransforms(list, transformToUse)
            } catch (error: PrinticularSdkError) {
                failedToObtainTransforms(error)
            }
        }
    }

    /**
     * The new Loading state keeps the current imageUrl and swaps in this transform's
     * loading-indicator image, which may be null. An id missing from the list is reported like a
     * fetch failure with no error.
     */
    private fun successfullyObtainedTransforms(list: List<ImageTransformType>, transformToUseId: String?) {
        availableTransforms = list.toTypedArray()

        val transform = availableTransforms?.find { it.id == transformToUseId }

        if (transform != null) {
            // Extract loading image URL from transform metadata
            val loadingImageUrl = transform.images
                ?.find { it.metaData?.mobileMetaData?.isLoadingIndicator == true }
                ?.url

            _state.value = State.Loading(
                _state.value.imageUrl,
                loadingImageUrl,
                lineItem?.product?.shortDescription ?: ""
            )
            applyImageTransform(transform)
        } else {
            failedToObtainTransforms(null)
        }
    }

    /**
     * Unlike a failed transform request, a failure to obtain transforms does not switch to the
     * backup id. It goes straight to Error.
     */
    private fun failedToObtainTransforms(error: PrinticularSdkError?) {
        _state.value = State.Error(lineItem?.product?.shortDescription ?: "")

        tracker.logError(
            "api_failure",
            "getImageTransformTypes",
            null,
            error?.code,
            error?.message
        )
    }

    /**
     * Posts the first component image's remoteFileLocation, or "" when there is none. A null
     * response counts as a failed request, and a missing retryAfter starts polling at once.
     */
    private fun applyImageTransform(transformType: ImageTransformType) {
        viewModelScope.launch {
            try {
                val response = sdk.postImageTransformRequest(
                    lineItem?.componentImages?.firstOrNull()?.remoteFileLocation.orEmpty(),
                    transformType
                )
                if (response != null) {
                    pollForTransformedImage(
                        response.id.orEmpty(),
                        response.retryAfter ?: 0
                    )
                } else {
                    handleImageTransformRequestFailure(null)
                }
            } catch (error: PrinticularSdkError) {
                handleImageTransformRequestFailure(error)
            }
        }
    }

    /**
     * The retry calls getImageTransformTypes directly, so the backup attempt skips the
     * attempt-limit check. With no backup id, it ends in failedToObtainTransforms because no
     * transform matches null.
     */
    private fun handleImageTransformRequestFailure(error: PrinticularSdkError?) {
        tracker.logError(
            "api_failure",
            "postImageTransformRequest",
            null,
            error?.code,
            error?.message
        )

        if (!defaultAttempted) {
            defaultAttempted = true
            getImageTransformTypes()
        } else {
            _state.value = State.Error(lineItem?.product?.shortDescription ?: "")
        }
    }

    /**
     * Each poll runs in its own coroutine. Pending and processing statuses schedule another poll,
     * completed and failed or blocked end the run, and a null result or any other status leaves
     * the state unchanged.
     */
    private fun pollForTransformedImage(id: String, delaySeconds: Int = 0) {
        viewModelScope.launch {
            // retryAfter is in seconds, so 5 waits 5000 ms and 0 polls immediately.
            delay(delaySeconds * 1000L)

            try {
                val result =
                    sdk.pollImageTransformStatus(id, lineItem?.componentImages?.firstOrNull()?.remoteFileLocation.orEmpty())

                if (result != null) {
                    when (result.status) {
                        TransformStatus.pending, TransformStatus.processing -> handlePollProcessing(
                            id,
                            result
                        )

                        TransformStatus.completed -> handlePollSuccess(result)
                        TransformStatus.failed, TransformStatus.blocked -> handlePollFailure(
                            id,
                            null
                        )

                        else -> {}
                    }
                }
            } catch (error: PrinticularSdkError) {
                handlePollFailure(id, error)
            }
        }
    }

    /**
     * result is stored even when the response is null, but in that case photo, the state and the
     * attempt log stay untouched.
     */
    private fun handlePollSuccess(response: ImageTransformUploadResponse?) {
        result = response
        if (response == null) return
        // The photo uses the transform's outputUrl as its image and its presigned thumbnail as its
        // preview, with a fresh random id.
        photo =
            Photo(
                UUID.randomUUID().toString(),
                Uri.parse(response.outputUrl ?: ""),
                Uri.parse(response.presignedThumbnailUrl ?: ""),
                SourceTypeEnum.FILTER_IMAGE,
                "image/png"
            )
        _state.value = State.Idle(response.presignedThumbnailUrl ?: "", lineItem?.product?.shortDescription ?: "")
        // Only completed transforms are recorded, so failed runs never count toward the limit. A
        // stored "1000" becomes "1000,5000" when the current time is 5000.
        var serializedAttempts = sharedPreferences.getString("AiTransformAttempts", "") ?: ""
        if (serializedAttempts.isNotEmpty()) {
            serializedAttempts += ","
        }
        serializedAttempts += System.currentTimeMillis()
        sharedPreferences.edit {
            putString("AiTransformAttempts", serializedAttempts)
        }
    }

    /**
     * With no retryAfter in the response, the delay is 0 and the next poll starts at once.
     */
    private fun handlePollProcessing(id: String, result: ImageTransformUploadResponse?) {
        val pollDelay = result?.retryAfter ?: 0
        pollForTransformedImage(id, pollDelay)
    }

    /**
     * The error log uses the transform request id in the slot where the other failure logs use the
     * SDK call name.
     */
    private fun handlePollFailure(id: String, error: PrinticularSdkError?) {
        _state.value = State.Error(lineItem?.product?.shortDescription ?: "")

        tracker.logError(
            "poll_image_transform_failed",
            id,
            null,
            error?.code,
            error?.message
        )
    }
}
