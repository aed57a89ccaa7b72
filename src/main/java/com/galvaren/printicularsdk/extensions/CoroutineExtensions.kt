package com.galvaren.printicularsdk.extensions

import com.galvaren.printicularsdk.model.PrinticularSdkError
import kotlinx.coroutines.delay
import java.io.IOException
import kotlin.random.Random

/**
 * Executes a suspend function with a retry mechanism for IOExceptions.
 *
 * @param times The maximum number of attempts to make.
 * @param enableBackoff If true, delay between retries with a backoff strategy.
 * @param initialDelayMs The initial delay in milliseconds before the first retry. Only used if enableBackoff is true.
 * @param delayMultiplier The factor by which the delay increases after each retry. Only used if enableBackoff is true.
 * @param maxDelayMs The maximum delay in milliseconds between retries. Only used if enableBackoff is true.
 * @param useRetryAfter If true, a PrinticularSdkError thrown by the block (an unsuccessful answer) is retried too.
 * @param block The suspend function to execute.
 * @return The result of the successful execution of the block.
 * @throws PrinticularSdkError if all retry attempts fail.
 */
suspend fun <T> retry(
    times: Int,
    enableBackoff: Boolean = false,
    initialDelayMs: Long = 100,
    delayMultiplier: Double = 2.0,
    maxDelayMs: Long = 60000L,
    useRetryAfter: Boolean = false,
    block: suspend () -> T
): T {
    var currentDelay = initialDelayMs

    // Only IOExceptions, and with useRetryAfter SDK errors, are retried; any other exception
    // escapes on the first attempt. With times = 3, block runs at most three times.
    repeat(times) { attempt ->
        try {
            return block() // Success
        } catch (error: Exception) {
            if (error !is IOException && !(useRetryAfter && error is PrinticularSdkError)) throw error
            if (attempt == times - 1) {
                // The last SDK error keeps its own status and code.
                if (error is PrinticularSdkError) throw error
                // This was the last attempt, throw the error.
                val sdkError = PrinticularSdkError(
                    status = "0",
                    code = "7041",
                    errorTitle = "Upload Network Error",
                    msg = "Network retry failed after $times attempts: ${error.localizedMessage ?: error.message}",
                    data = error
                )
                throw sdkError
            }

            // Wait and increase backoff only if enabled
            if (enableBackoff) {
                // Random.nextLong throws unless currentDelay / 2 is positive, so currentDelay must
                // be at least 2 ms; the defaults give 100 ms plus 0 to 49 ms.
                val jitter = Random.nextLong(0, currentDelay / 2)
                delay(currentDelay + jitter)
                // With the defaults the base delay goes 100, 200, 400 ms, capped at maxDelayMs.
                currentDelay = (currentDelay * delayMultiplier).toLong().coerceAtMost(maxDelayMs)
            }

            // The loop will naturally continue to the next attempt now
        }
    }

    // Only reached when 'times' is less than 1.
    throw IllegalStateException("Retry finished without returning a result or throwing an exception.")
}
