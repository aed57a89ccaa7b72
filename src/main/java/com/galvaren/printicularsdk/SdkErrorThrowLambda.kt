/*
 * Converts any exception into the SDK's error type and throws it. The function never returns
 * normally.
 */
package com.galvaren.printicularsdk

import com.galvaren.printicularsdk.api.utils.PrinticularErrorUtils

private fun SdkErrorThrowLambda(e: Exception): Nothing {
    throw PrinticularErrorUtils.createSdkError(e)
}
