package com.galvaren.printicularsdk.api.utils

import java.nio.ByteBuffer
import org.chromium.net.UploadDataSink

/**
 * The sink one child of a MultiUploadDataProvider reads into. It is created just before the
 * child's read, so the buffer position it notes is where the child starts writing; a successful
 * read reports how many bytes the child added (0 when the child is exhausted) to the parent, which
 * decides whether to move on to the next child. Errors go straight to Cronet's sink.
 */
class ChildReadCallback(
    private val sink: UploadDataSink,
    private val parent: MultiUploadDataProvider,
    private val byteBuffer: ByteBuffer
) : UploadDataSink() {
    private val startPosition = byteBuffer.position()

    override fun onReadSucceeded(finalChunk: Boolean) {
        parent.onChildReadSucceeded(byteBuffer.position() - startPosition, sink, byteBuffer)
    }

    override fun onReadError(exception: Exception) {
        sink.onReadError(exception)
    }

    override fun onRewindSucceeded() {
        sink.onRewindSucceeded()
    }

    override fun onRewindError(exception: Exception) {
        sink.onRewindError(exception)
    }
}
