package com.galvaren.printicularsdk.model.enums

/**
 * State of a remote image transform. The constants are named exactly as the JSON values.
 */
enum class TransformStatus {
    pending,
    processing,
    completed,
    failed,
    blocked
}
