/*
 * Holds one shared string constant for use across the app's packages.
 */
package com.zenvatia.printicularandroid.util

object Constants {
    const val AD_FLOW_CATEGORY = "AdFlowCategory"
}
