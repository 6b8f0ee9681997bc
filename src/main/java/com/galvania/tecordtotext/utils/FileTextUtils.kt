/*
 * Turns a picked document into text. uriToFileApiQ resolves a Uri to a readable local path,
 * copying the content into the cache when needed. getFileText then extracts text by file
 * extension, using POI for Word files and PDFBox for PDFs. Plain text is first decoded strictly as
 * UTF-8, with GBK as the fallback. Each step reports failure as null or an empty string instead of
 * throwing.
 */
package com.galvania.tecordtotext.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.elmemex.base.util.LogUtils
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.hwpf.extractor.WordExtractor
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale

object FileTextUtils {

    /**
     * 选中文档的本地路径；Android Q及以上复制到 cacheDir/documentCache
     */
    fun uriToFileApiQ(context: Context, uri: Uri): String? {
        // A file Uri already holds a usable path. Any scheme other than file or content yields
        // null.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path
        }
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
            return null
        }
        // Below Android Q, the legacy DATA column may give a direct path, which is used only if
        // that file still exists on disk.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    if (it.moveToFirst() && !it.isNull(0)) {
                        val path = it.getString(0)
                        if (File(path).exists()) {
                            return path
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return try {
            var name: String? = null
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    name = it.getString(0)
                }
            }
            // The name comes from DISPLAY_NAME, then the last path segment, then the current
            // millis. A file with the same name in documentCache is overwritten.
            val fileName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: System.currentTimeMillis().toString()
            val dir = File(context.cacheDir, "documentCache")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, fileName)
            // When no stream can be opened, this returns null from uriToFileApiQ itself, not just
            // from the try block.
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { FileOutputStream(file).use { output -> input.copyTo(output) } }
            file.absolutePath
        } catch (e: Exception) {
            LogUtils.e("FileTextUtils", e.toString())
            null
        }
    }

    /**
     * 读取 .txt .doc .docx .pdf 的文字，失败返回空串
     */
    fun getFileText(context: Context, path: String): String {
        val file = File(path)
        if (!file.exists()) {
            return ""
        }
        return try {
            // The extension is compared in lower case, so report.PDF and report.pdf both go to the
            // PDF branch. Unsupported extensions give an empty string.
            when (file.extension.lowercase(Locale.getDefault())) {
                "txt" -> readTxt(file)
                "doc" -> FileInputStream(file).use { WordExtractor(it).use { extractor -> extractor.text } }
                "docx" -> FileInputStream(file).use {
                    XWPFWordExtractor(XWPFDocument(it)).use { extractor -> extractor.text }
                }
                "pdf" -> PDDocument.load(file).use { PDFTextStripper().getText(it) }
                else -> ""
            }.trim()
        } catch (e: Throwable) {
            LogUtils.e("FileTextUtils", e.toString())
            ""
        }
    }

    /**
     * 文本按UTF-8读取，不是UTF-8时按GBK读取
     */
    private fun readTxt(file: File): String {
        var bytes = file.readBytes()
        // A leading UTF-8 byte order mark is stripped, so it does not appear as a character at the
        // start of the text.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            bytes = bytes.copyOfRange(3, bytes.size)
        }
        return try {
            // REPORT makes invalid UTF-8 throw CharacterCodingException instead of being replaced,
            // and that exception is what triggers the GBK fallback.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("GBK"))
        }
    }
}
