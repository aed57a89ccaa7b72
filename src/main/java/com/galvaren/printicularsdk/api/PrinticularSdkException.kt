package com.galvaren.printicularsdk.api

/**
 * Thrown by Sdk.initialize when the settings it is given cannot start the SDK.
 */
class PrinticularSdkException(message: String) : Exception(message)
