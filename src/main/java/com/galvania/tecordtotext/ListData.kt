/*
 * Holds fixed lookup tables: a tool menu of (id, title, icon) triples, option lists for audio
 * conversion, lowercase file-extension lists, and storage paths for albums and recordings. Every
 * public member is a computed getter, so each read builds a new list and no list is shared between
 * reads. The recording paths depend on RomUtils checks and external storage, so they are worked
 * out on each read.
 */
package com.galvania.tecordtotext

import android.os.Environment
import com.galvania.tecordtotext.bean.ConversionBean
import com.galvania.tecordtotext.utils.RomUtils
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

object ListData {
    /**
     * Each Triple is (id, title, drawable resource). Entries with a negative id carry 0 as the
     * icon, and those with -3 or -2 also have an empty title.
     */
    val toolsFunction
        get() = listOf(
            Triple(-3, "", 0),
            Triple(-1, "录音文字转换", 0),
            Triple(0, "实时录音转写", R.drawable.ic_tools_page_record_to_text),
            Triple(1, "视频文件转写", R.drawable.ic_tools_page_video_to_write),
            Triple(2, "图片提取文字", R.drawable.ic_tools_page_photo_to_text),
            Triple(3, "文字转语音", R.drawable.ic_tools_page_text_to_audio),
            Triple(4, "视频转文字", R.drawable.ic_tools_page_video_to_text),
            Triple(5, "语音翻译", R.drawable.ic_tools_page_audio_translate),
            Triple(6, "同声传译", R.drawable.ic_tools_page_translate),
            Triple(7, "视频转音频", R.drawable.ic_tools_page_video_to_audio),
            Triple(-2, "", 0),
            Triple(-1, "音频工具", 0),
            Triple(8, "音频格式转换", R.drawable.ic_tools_page_audio_format),
            Triple(9, "音频裁剪", R.drawable.ic_tools_page_audio_clip),
            Triple(10, "音频合并", R.drawable.ic_tools_page_audio_merge),
            Triple(11, "音频分割", R.drawable.ic_tools_page_audio_segmentation),
            Triple(-2, "", 0),
            Triple(-1, "其他工具", 0),
            Triple(13, "录音笔", R.drawable.ic_tools_page_record),
            Triple(14, "文字翻译", R.drawable.ic_tools_page_text_translate),
            Triple(15, "音频导入", R.drawable.ic_tools_page_audio_import)
        )
    /**
     * Each conversion list opens with one entry whose first argument is 0 and whose label and
     * value are the same heading text. Every other entry uses 1, and exactly one entry has true as
     * the last argument (MP3 here). The value is a string here but an Int in the other three
     * lists.
     */
    val conversionFormat
        get() = listOf(
            ConversionBean(0, "格式选择", "格式选择", false),
            ConversionBean(1, "MP3", "mp3", true),
            ConversionBean(1, "WAV", "wav", false),
            ConversionBean(1, "WMA", "wma", false),
            ConversionBean(1, "FLAC", "flac", false),
            ConversionBean(1, "AAC", "aac", false),
            ConversionBean(1, "M4A", "m4a", false)
        )
    /**
     * The true entry is 48000. The last entry pairs the label "0" with the value 0.
     */
    val conversionSampling
        get() = listOf(
            ConversionBean(0, "采样率", "采样率", false),
            ConversionBean(1, "96000", 96000, false),
            ConversionBean(1, "50400", 50400, false),
            ConversionBean(1, "48000", 48000, true),
            ConversionBean(1, "44100", 44100, false),
            ConversionBean(1, "32000", 32000, false),
            ConversionBean(1, "22050", 22050, false),
            ConversionBean(1, "11025", 11025, false),
            ConversionBean(1, "8000", 8000, false),
            ConversionBean(1, "0", 0, false)
        )
    /**
     * The true entry is 192.
     */
    val conversionBit
        get() = listOf(
            ConversionBean(0, "比特率", "比特率", false),
            ConversionBean(1, "320", 320, false),
            ConversionBean(1, "224", 224, false),
            ConversionBean(1, "192", 192, true),
            ConversionBean(1, "160", 160, false),
            ConversionBean(1, "96", 96, false),
            ConversionBean(1, "32", 32, false)
        )
    /**
     * Values 1 and 2 match the mono and stereo labels. The value 0 goes with the keep-as-is
     * option, which is the true entry.
     */
    val conversionChannel
        get() = listOf(
            ConversionBean(0, "声道", "声道", false),
            ConversionBean(1, "保持原样", 0, true),
            ConversionBean(1, "单声道", 1, false),
            ConversionBean(1, "双声道", 2, false)
        )
    /**
     * Extensions are lowercase and have no leading dot.
     */
    val picFormat
        get() = listOf("jpg", "jpeg", "png", "bmp", "gif", "svg")

    val videoFormat
        get() = listOf(
            "mp4",
            "avi",
            "wmv",
            "flv",
            "mov",
            "3gp",
        )

    val documentFormat
        get() = listOf(
            "doc",
            "docx",
            "xls",
            "xlsx",
            "ppt",
            "pptx",
            "pdf",
            "txt",
            "xml",
        )

    val audioFormat
        get() = listOf(
            "mp3",
            "wma",
            "m4a",
            "aac",
            "amr",
            "wav",
        )

    /**
     * Absolute paths of the public DCIM and Pictures folders, in that order.
     */
    val albumPath
        get() = listOf(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
        )
    /**
     * Returns the text after the first colon of the first line that contains "Hardware". For
     * "Hardware\t: X" the result is " X", with the leading space kept. For "a:b:c" only "b" comes
     * back. Falls back to "未知" when no line matches or an IOException is thrown.
     */
    private val cpuName: String
        get() {
            try {
                val file = FileReader("/proc/cpuinfo")
                val br = BufferedReader(file)
                // readLine returns null at end of file, which ends the loop and leads to the
                // fallback.
                var text = br.readLine()
                while (text != null) {
                    if (text.contains("Hardware")) {
                        val array = text.split(":".toRegex()).toTypedArray()
                        return array[1]
                    }
                    text = br.readLine()
                }
                br.close()
            } catch (ex: IOException) {
                return "未知"
            }
            return "未知"
        }

    /**
     * Always an empty list.
     */
    val skipPath
        get() = listOf<String>()

    /**
     * Takes the first RomUtils check that is true, in the order written, so a device passing two
     * checks gets the earlier branch. With storage root R, the first branch gives R/record and
     * R/Sounds. Every other branch gives one path, and a device passing none gets R/Sounds.
     */
    val recordPath: List<String>
        get() =
            Environment.getExternalStorageDirectory().absolutePath.let {
                when {
                    RomUtils.isHuawei() -> {
                        arrayListOf("$it/record", "$it/Sounds")
                    }

                    RomUtils.isXiaomi() -> {
                        arrayListOf("$it/MIUI/sound_recorder")
                    }

                    RomUtils.isMeizu() -> {
                        arrayListOf("$it/Recorder")
                    }

                    RomUtils.isOppo() -> {
                        arrayListOf("$it/Recordings")
                    }

                    RomUtils.isVivo() -> {
                        arrayListOf("$it/Record")
                    }

                    RomUtils.isSamsung() -> {
                        arrayListOf("$it/Sounds")
                    }

                    else -> {
                        arrayListOf("$it/Sounds")
                    }
                }
            }
}
