/*
 * Records microphone audio as 16-bit mono PCM, one segment per start or resume, on a background
 * writer thread. When recording stops, the segments are merged into a WAV file in the save folder
 * and registered in the file library. A Status value shared between threads controls the writer
 * loop and decides which calls are allowed. The expected order is createDefaultAudio, then
 * startRecord, then pauseRecord and startRecord as often as needed, then stopRecord or canel.
 * Callers reach the single instance through getInstance.
 */
package com.galvania.tecordtotext.utils.recorder

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.elmemex.base.util.LogUtils
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import java.io.File
import java.io.FileOutputStream

/**
 * 录音：每次开始或继续录音写一个PCM分段，停止时合并为WAV并加入文件库
 */
class AudioRecorder private constructor() {

    enum class Status {
        //未开始
        STATUS_NO_READY,
        //预备
        STATUS_READY,
        //录音
        STATUS_START,
        //暂停
        STATUS_PAUSE,
        //停止
        STATUS_STOP
    }

    interface RecordCallback {
        fun error()
        fun success()
    }

    interface RecordStreamListener {
        fun recordOfByte(data: ByteArray, begin: Int, end: Int)
    }

    /**
     * Status is written on the caller's thread and read by the writer thread's loop. Volatile
     * makes a change to PAUSE visible there, so the loop ends.
     */
    @Volatile
    var status = Status.STATUS_NO_READY
        private set

    private var audioRecord: AudioRecord? = null
    private var bufferSizeInBytes = 0
    private var fileName: String? = null
    /**
     * This holds the PCM segment paths in recording order. stopRecord merges them in exactly this
     * order.
     */
    private val filesName = ArrayList<String>()
    private var recordThread: Thread? = null

    @SuppressLint("MissingPermission")
    fun createDefaultAudio(fileName: String) {
        // Any earlier AudioRecord and leftover segments are dropped, so each recording starts with
        // an empty segment list.
        release()
        deletePcmFiles()
        // The buffer is at least SAMPLE_RATE/5 bytes. At 16-bit mono that is SAMPLE_RATE/10
        // samples, which is 100 ms of audio per read.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(
            PcmToWav.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(PcmToWav.SAMPLE_RATE / 5)
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, PcmToWav.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes
        )
        this.fileName = fileName
        status = Status.STATUS_READY
    }

    /**
     * 开始录音，暂停时继续录音
     */
    fun startRecord(listener: RecordStreamListener?) {
        val record = audioRecord
        // A failed or missing setup throws instead of silently doing nothing, so callers must
        // catch this.
        if (record == null || status == Status.STATUS_NO_READY || fileName.isNullOrEmpty()) {
            throw IllegalStateException("录音尚未初始化,请检查是否禁止了录音权限~")
        }
        // A second start while recording, or a start after stop, is ignored. Only READY and PAUSE
        // lead to a new segment.
        if (status == Status.STATUS_START || status == Status.STATUS_STOP) {
            return
        }
        // Segments are numbered by the list size. For example, fileName "rec" yields "rec_0", and
        // then "rec_1" after a pause.
        val pcmPath = RecordFileUtil.getPcmFilePath(fileName + "_" + filesName.size)
        filesName.add(pcmPath)
        record.startRecording()
        status = Status.STATUS_START
        // Each segment has its own thread. stopCapture joins it before the next segment or the
        // merge reads the file.
        recordThread = Thread { writeDataToFile(record, pcmPath, listener) }.apply { start() }
    }

    private fun writeDataToFile(record: AudioRecord, pcmPath: String, listener: RecordStreamListener?) {
        val audioData = ByteArray(bufferSizeInBytes)
        try {
            FileOutputStream(File(pcmPath)).use { fos ->
                while (status == Status.STATUS_START) {
                    // A read of zero or less, such as an error code, waits 10 ms instead of busy
                    // looping. Only positive counts are written and sent to the listener.
                    val readSize = record.read(audioData, 0, bufferSizeInBytes)
                    if (readSize > 0) {
                        fos.write(audioData, 0, readSize)
                        // The listener is called on the writer thread, and the same buffer is
                        // reused for the next read.
                        listener?.recordOfByte(audioData, 0, readSize)
                    } else {
                        Thread.sleep(10)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("AudioRecorder", e.toString())
        }
    }

    /**
     * 结束当前分段：停止读取并等待写入线程结束
     */
    private fun stopCapture() {
        if (status == Status.STATUS_START) {
            // Status changes before stop() so the writer loop sees a non-START value and ends.
            // join then waits until the file is fully written and closed.
            status = Status.STATUS_PAUSE
            try {
                audioRecord?.stop()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
        try {
            // With no live thread, this does nothing, so it is harmless from PAUSE or READY.
            recordThread?.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        recordThread = null
    }

    fun pauseRecord() {
        if (status != Status.STATUS_START) {
            return
        }
        stopCapture()
        status = Status.STATUS_PAUSE
    }

    /**
     * 停止录音，合并为 SAVE_PATH + SAVE_CHILD_PATH + name + ".wav" 并保存到数据库
     */
    fun stopRecord(name: String, callback: RecordCallback) {
        // Only a recording that has started, in START or PAUSE, can be stopped. Any other state
        // reports error at once.
        if (status == Status.STATUS_NO_READY || status == Status.STATUS_READY || status == Status.STATUS_STOP) {
            callback.error()
            return
        }
        stopCapture()
        status = Status.STATUS_STOP
        // The AudioRecord is released before the merge, so the microphone is free while the
        // background thread works.
        release()
        // The merge works on a copy, so the shared list is not read while it may change.
        val pcmFiles = ArrayList(filesName)
        Thread {
            var success = false
            try {
                val wavFile = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + name + ".wav")
                // On a merge failure, no row is added and the callback reports error.
                if (PcmToWav.mergePCMFilesToWAVFile(pcmFiles, wavFile.path)) {
                    val pcmSize = pcmFiles.sumOf { File(it).length() }
                    val fileBean = FileBean()
                    fileBean.file_name = wavFile.name
                    fileBean.file_path = wavFile.path
                    fileBean.file_size = wavFile.length()
                    fileBean.save_time = wavFile.lastModified()
                    fileBean.is_folder = false
                    fileBean.folder_id = 0L
                    // Duration is computed from the total PCM bytes, not from the WAV file. For
                    // example, with 16000 Hz mono 16-bit constants, 64000 bytes give
                    // 64000*1000/32000 = 2000 ms.
                    fileBean.duration = (pcmSize * 1000 / (PcmToWav.SAMPLE_RATE * PcmToWav.CHANNELS * PcmToWav.BITS_PER_SAMPLE / 8)).toInt()
                    fileBean.origin = 1
                    success = DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)
                }
            } catch (e: Exception) {
                LogUtils.e("AudioRecorder", e.toString())
            }
            // Segments are deleted whether or not the merge succeeded.
            pcmFiles.forEach { File(it).delete() }
            filesName.removeAll(pcmFiles.toSet())
            fileName = null
            // Status stays STOP for the whole merge, so startRecord and canel do nothing until
            // this reset.
            status = Status.STATUS_NO_READY
            // The result callback runs on this background thread, not on the main thread.
            if (success) callback.success() else callback.error()
        }.start()
    }

    /**
     * 取消录音，删除分段文件
     */
    fun canel() {
        // While a stop is merging, canel does nothing, so it cannot delete segments still being
        // read.
        if (status == Status.STATUS_STOP) {
            return
        }
        stopCapture()
        release()
        deletePcmFiles()
        fileName = null
        status = Status.STATUS_NO_READY
    }

    private fun deletePcmFiles() {
        filesName.forEach { File(it).delete() }
        filesName.clear()
    }

    private fun release() {
        audioRecord?.release()
        audioRecord = null
    }

    companion object {
        @Volatile
        private var instance: AudioRecorder? = null

        @JvmStatic
        fun getInstance(): AudioRecorder {
            // Double-checked locking on the volatile field creates the recorder once, even if
            // several threads call getInstance at the same time.
            return instance ?: synchronized(this) {
                instance ?: AudioRecorder().also { instance = it }
            }
        }
    }
}
