/*
 * Joins raw PCM segment files into one WAV file. mergePCMFilesToWAVFile checks that every input is
 * a regular file and sums their byte lengths. It then writes a 44-byte RIFF header sized from that
 * sum through writeHeader, and appends each segment's bytes in list order. The header always
 * declares 16 kHz mono 16-bit PCM, and no conversion is done, so the inputs must already be in
 * that format.
 */
package com.galvania.tecordtotext.utils.recorder

import com.elmemex.base.util.LogUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * PCM（16kHz、单声道、16位）合并为WAV
 */
object PcmToWav {
    const val SAMPLE_RATE = 16000
    const val CHANNELS = 1
    const val BITS_PER_SAMPLE = 16

    @JvmStatic
    fun mergePCMFilesToWAVFile(pcmPaths: List<String>, wavPath: String): Boolean {
        if (pcmPaths.isEmpty()) {
            return false
        }
        val files = pcmPaths.map { File(it) }
        if (files.any { !it.isFile }) {
            LogUtils.e("PcmToWav", "PCM文件不存在")
            return false
        }
        // Lengths are summed before any writing because the header, which holds the data size, has
        // to come first.
        val dataSize = files.sumOf { it.length() }
        return try {
            // The result of mkdirs is ignored; if the folder cannot be created, the failure shows
            // up as an IOException from FileOutputStream below and returns false.
            File(wavPath).parentFile?.mkdirs()
            BufferedOutputStream(FileOutputStream(wavPath)).use { out ->
                writeHeader(out, dataSize)
                files.forEach { file -> file.inputStream().use { it.copyTo(out) } }
            }
            true
        } catch (e: IOException) {
            LogUtils.e("PcmToWav", e.toString())
            false
        }
    }

    private fun writeHeader(out: OutputStream, dataSize: Long) {
        // 16000 * 1 * 16 / 8 = 32000 bytes per second.
        val byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8
        val header = ByteArray(44)
        fun putString(offset: Int, s: String) = s.forEachIndexed { i, c -> header[offset + i] = c.code.toByte() }
        // Writes little-endian: byte i takes bits 8i to 8i+7. For example, 32000 (0x7D00) at
        // offset 28 becomes 00 7D 00 00.
        fun putInt(offset: Int, value: Long, bytes: Int) {
            for (i in 0 until bytes) {
                header[offset + i] = (value shr (8 * i) and 0xff).toByte()
            }
        }
        putString(0, "RIFF")
        // The RIFF size counts everything after its own 8 bytes: the 36 header bytes that follow
        // plus the data. Only the low 32 bits of the size are written.
        putInt(4, 36 + dataSize, 4)
        putString(8, "WAVE")
        putString(12, "fmt ")
        // The fmt chunk is 16 bytes long, and format tag 1 means uncompressed PCM.
        putInt(16, 16, 4)
        putInt(20, 1, 2)
        putInt(22, CHANNELS.toLong(), 2)
        putInt(24, SAMPLE_RATE.toLong(), 4)
        putInt(28, byteRate.toLong(), 4)
        // Block align is 1 * 16 / 8 = 2 bytes per sample frame.
        putInt(32, (CHANNELS * BITS_PER_SAMPLE / 8).toLong(), 2)
        putInt(34, BITS_PER_SAMPLE.toLong(), 2)
        putString(36, "data")
        putInt(40, dataSize, 4)
        out.write(header)
    }
}
