/*
 * Gathers app-wide constants in a companion object: key strings, request codes, a timer length,
 * scan category labels, and a check for paths inside app-specific storage. phoneVendor is read
 * from Build.BRAND once, when the companion is initialised, so every later read returns that same
 * string.
 */
package com.galvania.tecordtotext

import android.os.Build

class MConstant {
    companion object {
        const val FREE = "free"
        val phoneVendor: String = Build.BRAND
        /**
         * True only when the path contains "/Android/data/" and the API level is above Q (29),
         * that is 30 or later. For "/storage/emulated/0/Android/data/a/b.mp3" the result is false
         * on API 29 and true on API 30. The substring test is case-sensitive.
         */
        fun isAndroidData(absolutePath: String): Boolean = absolutePath.contains(AndroidData) && Build.VERSION.SDK_INT > Build_VERSION
        const val Build_VERSION = Build.VERSION_CODES.Q
        const val AndroidData = "/Android/data/"
        //规定的简单-视频图片音频和文档格式相关
        const val NOT_SCAN_ALBUM_VIDEO_KEY = "not_scan_album_video_key"
        const val NOT_SCAN_ALBUM_PIC_KEY = "not_scan_album_pic_key"
        const val SCAN_FILE_MIN_SIZE_KEY = "scan_file_min_size_key"
        const val SCAN_VIDEO_FORMAT_KEY = "scan_video_format_key"
        const val SCAN_PIC_FORMAT_KEY = "scan_pic_format_key"
        //简单/深度扫描-统计筛选的路径或名字
        const val FilePathKey = "FilePathKey"
        const val LowFilePathKey = "LowFilePathKey"
        const val TypeKey = "TypeKey"
        const val TypeNameKey = "TypeNameKey"
        const val FREE_START_TIME = "free_start_time"
        /**
         * Two minutes in milliseconds: 2 × 60 × 1000 = 120000.
         */
        const val FREE_TIME = 2 * 60 * 1000L
        const val IS_START_FREE = "is_start_free"

        const val REQ_CODE = 999
        const val LOGIN = "login"
        const val IMEI = "imei"
        const val Is_Agree_Key = "is_agree_key"
        //广播
        const val WxLoginBroadcast = "com.galvania.tecordtotext.WxLoginBroadcast"
        const val LOGIN_SUCCESS_BACK = 113
        const val TO_LOGIN_REQUEST_CODE = 112


        /**
         * Includes the leading dot, so it is added straight to a base name: "scan" + IMAGE_END
         * gives "scan.jpg".
         */
        const val IMAGE_END = ".jpg"

        //简单扫描-照片视频音频和文档
        const val QTVideoStr = "视频扫描"
        const val QTPhotoStr = "照片扫描"
        const val QTMusicStr = "音频扫描"
        const val QTDocumentStr = "文档扫描"
        const val LYJMusicStr = "录音机音频"
        const val QQVideoStr = "QQ视频"
        const val QQPhotoStr = "QQ照片"
        const val QQMusicStr = "QQ音频"
        const val QQDocumentStr = "QQ文档"
        const val WXVideoStr = "微信视频"
        const val WXPhotoStr = "微信照片"
        const val WXMusicStr = "微信音频"
        const val WXDocumentStr = "微信文档"
        const val XCVideoStr = "相册视频"
        const val XCPhotoStr = "相册照片"



        //深度扫描-照片视频音频和文档
        const val VideoFindStr = "视频查找"
        const val PhotoFindStr = "图片查找"
        const val MusicFindStr = "音频查找"
        const val DocumentFindStr = "文档查找"
        const val ALLPhotoStr = "照片深度查找"

        const val Document = "文档"
        const val Music = "音频"
        const val Video = "视频"
        const val Photo = "照片"
    }
}
