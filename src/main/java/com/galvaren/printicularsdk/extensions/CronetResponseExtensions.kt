package com.galvaren.printicularsdk.extensions

import com.galvaren.printicularsdk.api.CronetResponse
import com.galvaren.printicularsdk.api.service.CronetServiceGenerator
import com.galvaren.printicularsdk.model.PrinticularSdkError
import com.galvaren.printicularsdk.model.json.PrinticularError
import com.galvaren.printicularsdk.model.json.PrinticularErrorResponse

/**
 * Turns an unsuccessful answer into the SDK error. A JSON:API error body
 * `{"errors":[{"code","status","title","detail"}]}` gives the first error's status, code, title and
 * detail (e.g. status "503" with code "999901" is maintenance), and data holds every error of the
 * body as its own PrinticularSdkError. A body without errors, e.g. a bare 401 or a non-JSON page,
 * gives the HTTP status as both status and code and the status text as title and message.
 */
fun CronetResponse<*>.createSdkError(): PrinticularSdkError {
    val errors = rawBody?.let { body ->
        runCatching { CronetServiceGenerator.objectMapper.readValue(body, PrinticularErrorResponse::class.java) }.getOrNull()
    }?.printicularErrors.orEmpty()

    val first = errors.firstOrNull()
        ?: return PrinticularSdkError(statusCode.toString(), statusCode.toString(), statusMessage, statusMessage, null)
    return first.toSdkError(statusCode).apply { data = errors.map { it.toSdkError(statusCode) } }
}

/**
 * The same as [CronetResponse.createSdkError], for callers that pass the response as an argument.
 */
@JvmName("createSdkErrorFor")
fun createSdkError(response: CronetResponse<*>): PrinticularSdkError = response.createSdkError()

private fun PrinticularError.toSdkError(statusCode: Int) =
    PrinticularSdkError(status ?: statusCode.toString(), code ?: statusCode.toString(), errorTitle, detail, null)
