/*
 * Holds one content Uri, parsed once when the object is first accessed.
 */
package com.galvania.tecordtotext.db

import android.net.Uri

object FileScanConstant {
    //Android/data 目录的授权树
    val androidDataTreeUri: Uri =
        Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")
}
