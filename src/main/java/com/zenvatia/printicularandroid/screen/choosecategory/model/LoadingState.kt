/*
 * Phases of a load: IDLE before any, LOADING during, then LOADED or ERROR.
 */
package com.zenvatia.printicularandroid.screen.choosecategory.model

enum class LoadingState {
    IDLE,
    LOADING,
    LOADED,
    ERROR
}
