/*
 * Reports an exception to a V2Client callback by converting it with
 * PrinticularErrorUtils.createSdkError and passing the result to onFailure, instead of throwing
 * it.
 */
package com.galvaren.printicularsdk

import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.api.utils.PrinticularErrorUtils
import com.galvaren.printicularsdk.model.jsonapi.V2Client

private fun SdkErrorFailureLambda(callback: PrinticularCallback<V2Client>, e: Exception) {
    callback.onFailure(PrinticularErrorUtils.createSdkError(e))
}
