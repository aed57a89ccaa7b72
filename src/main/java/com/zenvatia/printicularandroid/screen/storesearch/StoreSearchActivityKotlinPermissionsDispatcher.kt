// Written out as PermissionsDispatcher 4.9.2's annotation processor generates it for the @RuntimePermissions
// StoreSearchActivityKotlin (the build runs no annotation processor for Kotlin sources).
@file:JvmName("StoreSearchActivityKotlinPermissionsDispatcher")

package com.zenvatia.printicularandroid.screen.storesearch

import androidx.core.app.ActivityCompat
import kotlin.Array
import kotlin.Int
import kotlin.IntArray
import kotlin.String
import permissions.dispatcher.PermissionUtils

/**
 * Request code that ties the permission request to the matching result branch below.
 */
private const val REQUEST_SEARCHCURRENTLOCATION: Int = 0

/**
 * Both location permissions are asked for together. hasSelfPermissions passes only when every one
 * of them is held.
 */
private val PERMISSION_SEARCHCURRENTLOCATION: Array<String> =
    arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")

fun StoreSearchActivityKotlin.searchCurrentLocationWithPermissionCheck() {
  if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_SEARCHCURRENTLOCATION)) {
    this.searchCurrentLocation()
  } else {
    ActivityCompat.requestPermissions(this, PERMISSION_SEARCHCURRENTLOCATION, REQUEST_SEARCHCURRENTLOCATION)
  }
}

/**
 * Must be given the activity's permission result. Request codes other than the one above are
 * ignored.
 */
fun StoreSearchActivityKotlin.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  when (requestCode) {
    REQUEST_SEARCHCURRENTLOCATION ->
     {
      // An empty grant array, which Android gives for an interrupted request, counts as denied.
      if (PermissionUtils.verifyPermissions(*grantResults)) {
        this.searchCurrentLocation()
      } else {
        this.showDeniedForLocation()
      }
    }
  }
}
