/*
 * Shared compress and extract for archive formats backed by commons-compress. An implementation
 * supplies only the output stream, the input stream and the entry factory. These default methods
 * walk files into entries, or entries back into files under a target folder. Both report once
 * through resultCall: the output path on success, or the exception message on failure. Neither
 * reads the password argument.
 */
package com.galvania.tecordtotext.utils.tar

import com.abc.module_data_recovery.utils.tar.ICompress
import com.galvania.tecordtotext.bean.ResultBean
import java.io.File
import java.io.FileNotFoundException
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry

/**
 * 以 commons-compress 的归档流实现压缩与解压，子类只需提供流和条目
 */
interface OrgCompress : ICompress {
    @Throws(FileNotFoundException::class)
    fun getArchiveOutputStream(path: String): ArchiveOutputStream

    fun getArchiveEntry(name: String): ArchiveEntry

    @Throws(FileNotFoundException::class)
    fun getArchiveInputStream(path: String): ArchiveInputStream

    override fun compress(
        files: List<File>, outputZipPath: String, password: String?,
        resultCall: (ResultBean) -> Unit
    ) {
        try {
            File(outputZipPath).parentFile?.mkdirs()
            // finish writes the archive's trailing records, and use then closes the stream.
            // Success is reported only after closing, so an error while closing is also reported
            // as a failure.
            getArchiveOutputStream(outputZipPath).use { out ->
                files.forEach { putEntry(out, it, it.name) }
                out.finish()
            }
            resultCall(ResultBean(true, outputZipPath))
        } catch (e: Exception) {
            e.printStackTrace()
            resultCall(ResultBean(false, e.message))
        }
    }

    private fun putEntry(out: ArchiveOutputStream, file: File, name: String) {
        if (file.isDirectory) {
            // A directory gets an empty entry ending in "/", and its children are added with the
            // path prefixed: folder a holding b.txt yields "a/" then "a/b.txt". If listFiles
            // returns null, the children are skipped.
            out.putArchiveEntry(getArchiveEntry("$name/"))
            out.closeArchiveEntry()
            file.listFiles()?.forEach { putEntry(out, it, "$name/${it.name}") }
        } else {
            val entry = getArchiveEntry(name)
            // 写入数据前设置条目大小
            if (entry is TarArchiveEntry) {
                entry.size = file.length()
                entry.setModTime(file.lastModified())
            }
            out.putArchiveEntry(entry)
            // The file body is streamed as the current entry's data. closeArchiveEntry must follow
            // before the next putArchiveEntry.
            file.inputStream().use { it.copyTo(out) }
            out.closeArchiveEntry()
        }
    }

    override fun extract(
        inputZipPath: String, outputFilePath: String, password: String?,
        resultCall: (ResultBean) -> Unit
    ) {
        try {
            val outDir = File(outputFilePath)
            outDir.mkdirs()
            // The trailing separator makes the prefix check exact. For a root of /out/, a path in
            // /out2/ does not match. An entry such as ../x resolves outside the root, and its
            // SecurityException ends the whole extraction as a failure.
            val root = outDir.canonicalPath + File.separator
            getArchiveInputStream(inputZipPath).use { input ->
                var entry = input.nextEntry
                while (entry != null) {
                    val target = File(outDir, entry.name)
                    if (!target.canonicalPath.startsWith(root)) {
                        throw SecurityException("非法路径：${entry.name}")
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        // copyTo on the archive stream reads only the current entry's bytes, and
                        // nextEntry then moves on. Files written before an error stay on disk.
                        target.outputStream().use { input.copyTo(it) }
                    }
                    entry = input.nextEntry
                }
            }
            resultCall(ResultBean(true, outputFilePath))
        } catch (e: Exception) {
            e.printStackTrace()
            resultCall(ResultBean(false, e.message))
        }
    }

    override fun isSupportEncrypt(): Boolean = false
}
