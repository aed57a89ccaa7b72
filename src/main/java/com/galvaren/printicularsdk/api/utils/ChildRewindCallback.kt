package com.galvaren.printicularsdk.api.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.chromium.net.UploadDataSink

/**
 * One sink shared by all children of a MultiUploadDataProvider during a rewind. Once all
 * childCount children have rewound, the parent goes back to its first child and Cronet's sink is
 * told the rewind succeeded; the first child error fails the rewind instead, and only once.
 */
class ChildRewindCallback(
    private val sink: UploadDataSink,
    private val parent: MultiUploadDataProvider,
    private val childCount: Int
) : UploadDataSink() {
    private val rewound = AtomicInteger(0)
    private val failed = AtomicBoolean(false)

    override fun onRewindSucceeded() {
        if (rewound.incrementAndGet() == childCount && !failed.get()) {
            parent.resetProviderIndex()
            sink.onRewindSucceeded()
        }
    }

    override fun onRewindError(exception: Exception) {
        if (failed.compareAndSet(false, true)) {
            sink.onRewindError(exception)
        }
    }

    override fun onReadSucceeded(finalChunk: Boolean) {
        sink.onReadSucceeded(finalChunk)
    }

    override fun onReadError(exception: Exception) {
        sink.onReadError(exception)
    }
}
