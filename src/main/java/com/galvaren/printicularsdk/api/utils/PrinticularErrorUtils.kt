/*
 * Turns any throwable into a PrinticularSdkError and logs it with Timber, except cancellation,
 * which is rethrown. The result goes to callers as the SDK's single error type.
 */
package com.galvaren.printicularsdk.api.utils

import com.fasterxml.jackson.core.JsonProcessingException
import com.galvaren.printicularsdk.model.PrinticularSdkError
import timber.log.Timber
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

object PrinticularErrorUtils {
    fun createSdkError(throwable: Throwable) : PrinticularSdkError {
        // The first matching branch wins, so SocketTimeoutException and Jackson's
        // JsonProcessingException, both IOException subclasses, must stay above the IOException
        // branch.
        return when (throwable) {
            is SocketTimeoutException -> {
                Timber.e("SocketTimeoutException, ${throwable.message}")
                PrinticularSdkError(status = "0", code = "7040", errorTitle = "SocketTimeOut", msg = throwable.message, data = throwable)
            }
            is JsonProcessingException -> {
                Timber.e("JsonProcessingException, ${throwable.message}")
                // Uses Jackson's originalMessage, which leaves out the location details, and puts
                // no exception in data.
                PrinticularSdkError(status = "0", code = "7041", errorTitle = "JsonProcessingException", msg = throwable.originalMessage, data = null)
            }
            is IOException -> {
                Timber.e("IOException(NetworkError), ${throwable.message}")
                PrinticularSdkError(status = "0", code = "7041", errorTitle = "IOException(NetworkError)", msg = throwable.message, data = throwable)
            }
            is PrinticularSdkError -> {
                Timber.e("PrinticularSdkError, ${throwable.message}")
                // An existing SDK error is returned as it is, keeping its own status and code.
                throwable
            }
            is CancellationException -> {
                // Rethrown rather than wrapped, so a cancelled coroutine stays cancelled.
                throw throwable
            }
            else -> {
                Timber.e("${throwable.javaClass.canonicalName}, ${throwable.message}")
                // For example, an IllegalStateException with message "boom" gives msg
                // "java.lang.IllegalStateException: boom".
                PrinticularSdkError(status = "0", code = "0", errorTitle = "Errors", msg = "${throwable.javaClass.canonicalName}: ${throwable.message}", data = null)
            }
        }
    }
}
