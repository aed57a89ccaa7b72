package com.zenvatia.printicularandroid.screen

import com.zenvatia.photokit.models.Source
import com.zenvatia.printicularandroid.screen.addphotos.EnumSourceType
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin
import com.zenvatia.printicularandroid.util.PhotoKitUtils

/**
 * Base of the screens that sign in to photo sources (adding photos, settings). The device gallery
 * "signs in" by asking for the media permissions; the answer comes back to this activity and is
 * handed to the listeners waiting for it.
 */
abstract class PhotoKitActivity : DynamicLinkActivityKotlin() {

    private val permissionListeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * Called once with the answer of the next permission request of the device gallery.
     */
    fun addPermissionResultListener(listener: (Boolean) -> Unit) {
        permissionListeners.add(listener)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val source: Source? = PhotoKitUtils.getSource(EnumSourceType.LOCAL)
        val granted = source?.isLoggedIn(this) == true
        val listeners = permissionListeners.toList()
        permissionListeners.clear()
        listeners.forEach { it(granted) }
    }
}
