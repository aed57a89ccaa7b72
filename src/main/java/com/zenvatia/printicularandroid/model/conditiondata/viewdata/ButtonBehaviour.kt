package com.zenvatia.printicularandroid.model.conditiondata.viewdata

/**
 * What a dialog button does when tapped.
 */
enum class ButtonBehaviour {
    DISMISS
}
