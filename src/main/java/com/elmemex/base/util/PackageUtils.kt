/*
 * Reads application meta-data, the app label and whether a package is installed from the package
 * manager.
 */
package com.elmemex.base.util

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {
    /** the application meta-data value, "" when absent */
    @JvmStatic
    fun getAppMetaData(context: Context, key: String): String = try {
        // A missing meta-data bundle or key also yields "", and non-string values are turned into
        // text with toString.
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString() ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    @JvmStatic
    fun getAppName(context: Context): String =
        context.packageManager.getApplicationLabel(context.applicationInfo).toString()

    @JvmStatic
    fun isAppExist(context: Context, packageName: String): Boolean = try {
        // Only success matters here; the returned info is discarded.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
