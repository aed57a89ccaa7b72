package com.zenvatia.printicularandroid.screen.addphotos

/**
 * Lets a page of the add-photos screen switch the screen to another photo source tab.
 */
interface SourceTabChanger {
    fun changeSource(sourceType: EnumSourceType)
}
