/*
 * Checks and requests Android runtime permissions for a UTS string array and keeps the pending
 * callbacks that PermissionAwareActivity takes. hasPermissions needs every permission granted,
 * hasUsablePermission needs any one, and requestPermissions copies the array into a native array
 * for ActivityCompat.
 */
package uts.sdk.modules.ly028Filepicker

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.dcloud.uts.UTSArray
import kotlin.jvm.JvmStatic

class PermissionHelper {
    companion object {
        /**
         * Read and cleared by PermissionAwareActivity when a result for PERMISSION_REQUEST_CODE
         * arrives.
         */
        @JvmField
        var permissionCallback: ((Boolean) -> Unit)? = null
        /**
         * Read and cleared by PermissionAwareActivity when a result for ALBUM_REQUEST_CODE
         * arrives.
         */
        @JvmField
        var activityResultCallback: ((Int, Int, Intent?) -> Unit)? = null

        @JvmStatic
        fun hasPermissions(activity: Activity, permissions: UTSArray<String>): Boolean {
            // Stops at the first permission not granted; an empty array returns true.
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun hasUsablePermission(activity: Activity, permissions: UTSArray<String>): Boolean {
            // Stops at the first granted permission; an empty array returns false, the opposite of
            // hasPermissions.
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun requestPermissions(activity: Activity, permissions: UTSArray<String>, requestCode: Int) {
            // Copies by index into a native String array, as ActivityCompat requires.
            val nativePermissions = Array(permissions.length.toInt()) { index -> permissions[index] }
            ActivityCompat.requestPermissions(activity, nativePermissions, requestCode)
        }
    }
}
