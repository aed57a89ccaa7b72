package com.zenvatia.printicularandroid.model

/**
 * One shown dialog as it is reported: when, what kind, its message and title, the screen that
 * showed it and a detail (error text or the call being waited for).
 */
data class DialogData(
    val timestamp: Long,
    val dialogType: DialogType,
    val message: String?,
    val screenName: String?,
    val title: String?,
    val detail: String?
)
