/*
 * Passes Android permission and activity results for request codes 100 and 101 to one-shot
 * callbacks stored on PermissionHelper; results for other codes are ignored.
 */
package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager

open class PermissionAwareActivity : Activity() {
    companion object {
        const val PERMISSION_REQUEST_CODE = 100
        const val ALBUM_REQUEST_CODE = 101
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return
        }
        // The callback is cleared before it runs, so a repeated result does nothing and the
        // callback may store a new one without it being wiped.
        val callback = PermissionHelper.permissionCallback ?: return
        PermissionHelper.permissionCallback = null
        // Granted only if at least one permission was asked and every one was granted; the empty
        // arrays Android returns for an interrupted request give false.
        callback(permissions.isNotEmpty() && permissions.indices.all { grantResults[it] == PackageManager.PERMISSION_GRANTED })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != ALBUM_REQUEST_CODE) {
            return
        }
        // Any pending album callback is taken once and cleared, so only the first result with this
        // code reaches it.
        val callback = PermissionHelper.activityResultCallback ?: return
        PermissionHelper.activityResultCallback = null
        callback(requestCode, resultCode, data)
    }
}
