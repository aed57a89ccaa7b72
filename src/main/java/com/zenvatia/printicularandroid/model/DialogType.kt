package com.zenvatia.printicularandroid.model

/**
 * Kinds of dialogs the screens show and report.
 */
enum class DialogType {
    LOADING,
    ERROR,
    WARNING
}
