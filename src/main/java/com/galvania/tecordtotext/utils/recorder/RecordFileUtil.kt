/*
 * Builds paths for recorded PCM segment files inside a recordPcm folder under the app cache path,
 * and creates that folder on demand.
 */
package com.galvania.tecordtotext.utils.recorder

import com.galvania.tecordtotext.VoiceConstants
import java.io.File

object RecordFileUtil {
    //录音PCM分段文件目录
    val AUDIO_PCM_PATH: String
        get() = VoiceConstants.CACHE_PATH + "recordPcm/"

    /**
     * Creating the folder is a side effect of this call. The name gets ".pcm" appended, so "a"
     * gives …recordPcm/a.pcm.
     */
    fun getPcmFilePath(fileName: String): String {
        val dir = File(AUDIO_PCM_PATH)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return AUDIO_PCM_PATH + fileName + ".pcm"
    }
}
