/*
 * Presents several Cronet upload providers as a single request body whose length is the sum of
 * theirs. Each parent read goes to the child at currentProviderIndex through a ChildReadCallback,
 * which hands the result back to onChildReadSucceeded. A zero-byte read moves on to the next child
 * and retries within the same parent read. Rewind sends one shared ChildRewindCallback, built with
 * the child count, to every child.
 */
package com.galvaren.printicularsdk.api.utils

import java.nio.ByteBuffer
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink

/**
 * A custom UploadDataProvider that chains multiple UploadDataProviders together.
 */
class MultiUploadDataProvider(
    private val providers: List<UploadDataProvider>
) : UploadDataProvider() {

    /**
     * Index of the child now being read; reads only increase it, and resetProviderIndex sets it
     * back to 0.
     */
    private var currentProviderIndex = 0

    /**
     * Rejects chunked children up front, because getLength adds the lengths; lengths 100 and -1
     * would report 99.
     */
    init {
        providers.forEach { provider ->
            // Ensure no provider has unknown length
            if (provider.length == -1L) {
                throw IllegalArgumentException("All child UploadDataProviders must have a known length. Chunked providers (length = -1) are not supported by MultiUploadDataProvider.")
            }
        }
    }

    override fun getLength(): Long {
        // Sums the children's lengths, e.g. 100 + 250 gives 350; an empty list gives 0.
        var totalLength = 0L
        for (provider in providers) {
            val length = provider.length
            totalLength += length
        }
        return totalLength
    }

    override fun read(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer) {
        internalRead(uploadDataSink, byteBuffer)
    }

    private fun internalRead(uploadDataSink: UploadDataSink, byteBuffer: ByteBuffer) {
        // Reached when the last child also returned zero bytes, or when the list is empty.
        if (currentProviderIndex >= providers.size) {
            uploadDataSink.onReadError(IllegalStateException("Read called after all providers were exhausted."))
            return
        }
        val child = providers[currentProviderIndex]
        val callback = ChildReadCallback(uploadDataSink, this, byteBuffer)
        child.read(callback, byteBuffer)
    }

    /**
     * Called by the child callback when a read succeeds. Decides whether to read from the
     * next child or finish the parent read.
     */
    internal fun onChildReadSucceeded(bytesRead: Int, originalSink: UploadDataSink, byteBuffer: ByteBuffer) {
        if (bytesRead > 0) {
            // Data was read from the current provider, so we are done for this read() call.
            originalSink.onReadSucceeded(false)
        } else {
            // End of Stream: The current provider is exhausted, so move to the next one.
            currentProviderIndex++
            internalRead(originalSink, byteBuffer)
        }
    }

    override fun rewind(uploadDataSink: UploadDataSink) {
        // With no children there is nothing to rewind, so success is reported at once.
        if (providers.isEmpty()) {
            uploadDataSink.onRewindSucceeded()
            return
        }
        val childCallback = ChildRewindCallback(uploadDataSink, this, providers.size)
        for (provider in providers) {
            provider.rewind(childCallback)
        }
    }

    override fun close() {
        // Every child is closed even if an earlier close throws, and only the first failure is
        // rethrown afterwards.
        providers.map { runCatching { it.close() } }
            .firstOrNull { it.isFailure }
            ?.getOrThrow()
    }

    internal fun resetProviderIndex() {
        currentProviderIndex = 0
    }
}
