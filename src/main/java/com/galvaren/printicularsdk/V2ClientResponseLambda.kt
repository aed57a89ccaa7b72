/*
 * Handles the V2Client response. The response is passed to assignV2ProductsToPrintServices first,
 * then to responseHandling under the label "Get v2Client call", with a lambda that takes the
 * V2Client out of the JSON:API document.
 */
package com.galvaren.printicularsdk

import com.github.jasminb.jsonapi.JSONAPIDocument
import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.api.callback.PrinticularCallback
import com.galvaren.printicularsdk.model.jsonapi.V2Client

private fun PrinticularSDK.V2ClientResponseLambda(response: CronetResponse<JSONAPIDocument<V2Client>>, callback: PrinticularCallback<V2Client>) {
    assignV2ProductsToPrintServices(response)
    responseHandling("Get v2Client call", response, callback) { document -> document.get() }
}
