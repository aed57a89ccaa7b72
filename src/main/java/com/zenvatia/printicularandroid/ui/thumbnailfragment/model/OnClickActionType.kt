package com.zenvatia.printicularandroid.ui.thumbnailfragment.model

/**
 * What a tap on a thumbnail leads to: one of the crop screens (the crop icon is shown) or the
 * preview (the preview icon is shown).
 */
enum class OnClickActionType {
    CROP,
    CARD_CROP,
    FRAME_CROP,
    PREVIEW
}
