/*
 * Lets activities built on a layout id forward runtime permission results to PermissionUtils,
 * which then runs the pending callback once everything is granted.
 */
package com.elmemex.base

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.util.permission.PermissionUtils

open class StateActivity(@LayoutRes layoutId: Int) : AppCompatActivity(layoutId) {

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtils.onRequestPermissionsResult(this, requestCode)
    }
}
