/*
 * Gathers storage paths, preference keys, a countdown length and speech service settings used
 * across the app.
 */
package com.galvania.tecordtotext

import android.os.Build
import android.os.Environment
import com.elmemex.base.BaseApplication

object VoiceConstants {
    //文件保存路径
    @JvmField
    val SAVE_PATH: String = Environment.getExternalStorageDirectory().absolutePath + "/录音转文字/"
    /**
     * Reading SAVE_PATH or CACHE_PATH initializes the object, which needs
     * BaseApplication.application set; const values such as this are inlined and do not.
     */
    const val SAVE_CHILD_PATH = "音频/"
    const val SAVE_CHILD_PATH2 = "视频/"

    //缓存路径
    @JvmField
    val CACHE_PATH: String = BaseApplication.application.cacheDir.absolutePath + "/"
    /**
     * Both base paths end in a slash and these names do not begin with one, so plain concatenation
     * joins them.
     */
    const val TRANSFER_PATH = "transfer/"
    const val ToAudio_PATH = "toAudio/"
    const val ToAudioTransfer_PATH = "toAudioTransfer/"
    const val TO_TEXT_PATH = "toText/"

    //SharedPreferences key
    const val SORT_TYPE = "sort_type"
    const val DOWN_COUNT_START_TIME = "down_count_start_time"
    const val TEXT_TO_AUDIO_VOICE_VOLUME_KEY = "text_to_audio_voice_volume_key"
    const val TEXT_TO_AUDIO_VOICE_SPEED_KEY = "text_to_audio_voice_speed_key"
    const val TEXT_TO_AUDIO_VOICE_PITCH_KEY = "text_to_audio_voice_pitch_key"
    const val OPENID = "openid"
    const val LOGIN_TYPE = "logintype"
    const val USER_NAME = "username"
    /**
     * DOWN_COUNT, declared next, is 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours.
     */
    const val USER_PWD = "userpwd"

    //限时优惠倒计时：毫秒
    const val DOWN_COUNT = 2 * 60 * 60 * 1000L

    //百度语音
    const val APP_ID = "your_app_id"
    const val API_KEY = "your_api_key"
    const val SECRET_KEY = "your_secret_key"

    const val Build_VERSION = Build.VERSION_CODES.Q
}
