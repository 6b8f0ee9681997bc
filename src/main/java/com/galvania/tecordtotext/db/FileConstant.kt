/*
 * Appends two fixed subpaths to the external storage root; both are computed once, on first
 * access.
 */
package com.galvania.tecordtotext.db

import android.os.Environment

object FileConstant {
    //微信接收文件目录
    val WE_CHAT_ROOT_PATH: String = Environment.getExternalStorageDirectory().absolutePath + "/tencent/MicroMsg"
    //QQ接收文件目录
    val QQ_TENCENT: String = Environment.getExternalStorageDirectory().absolutePath + "/Tencent/QQfile_recv"
}
