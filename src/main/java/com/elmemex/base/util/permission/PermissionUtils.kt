/*
 * All-files access is sent to system settings, while the rest go through a runtime request whose
 * outcome comes back by request code; one pending callback is held at a time.
 */
package com.elmemex.base.util.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elmemex.base.util.ToastUtil

/**
 * Asks for permissions and calls back only once all of them are granted.
 * The result of a runtime request arrives through BaseActivity / StateActivity.onRequestPermissionsResult.
 */
object PermissionUtils {
    private const val REQUEST_CODE = 1201
    private var pending: Pair<List<String>, () -> Unit>? = null

    fun askPermission(activity: Activity, tip: String, permission: String, onGranted: () -> Unit) {
        askPermission(activity, tip, arrayOf(permission), onGranted)
    }

    fun askPermission(activity: Activity, tip: String, permissions: Array<String>, onGranted: () -> Unit) {
        // Opens settings and returns without calling back; the caller must ask again.
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE in permissions && !hasAllFilesAccess()) {
            ToastUtil.showToast(tip)
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName))
            )
            return
        }
        val runtime = permissions.filter { it != Manifest.permission.MANAGE_EXTERNAL_STORAGE }
        val missing = runtime.filter { !isGranted(activity, it) }
        // An empty permission list also lands here and calls back at once.
        if (missing.isEmpty()) {
            onGranted()
            return
        }
        ToastUtil.showToast(tip)
        // A second request before the result arrives replaces this one, so the first callback is
        // dropped.
        pending = Pair(runtime, onGranted)
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int) {
        if (requestCode != REQUEST_CODE) return
        val (permissions, onGranted) = pending ?: return
        pending = null
        // Checks every runtime permission, not just the missing ones; on any denial the callback
        // is discarded silently.
        if (permissions.all { isGranted(activity, it) }) onGranted()
    }

    private fun isGranted(activity: Activity, permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Below Android 11 the special access does not exist and counts as held.
     */
    private fun hasAllFilesAccess() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
}
