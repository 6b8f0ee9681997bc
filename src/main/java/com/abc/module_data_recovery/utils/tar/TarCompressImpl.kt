/*
 * Supplies tar-format streams and entries to OrgCompress by overriding its three factory methods.
 * Each stream wraps a plain file stream at the given path, with no buffering or compression layer
 * added.
 */
package com.abc.module_data_recovery.utils.tar

import com.galvania.tecordtotext.utils.tar.OrgCompress
import java.io.File
import java.io.FileNotFoundException
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

class TarCompressImpl:OrgCompress {
    @Throws(FileNotFoundException::class)
    override fun getArchiveOutputStream(path: String): ArchiveOutputStream {
        // Opening the file creates or truncates it. The caller owns the returned stream and must
        // close it so the tar trailer gets written.
        return TarArchiveOutputStream(File(path).outputStream())
    }

    override fun getArchiveEntry(name: String): ArchiveEntry {
        return TarArchiveEntry(name)
    }

    @Throws(FileNotFoundException::class)
    override fun getArchiveInputStream(path: String): ArchiveInputStream {
        // A missing path surfaces as FileNotFoundException, and the caller is responsible for
        // closing the stream.
        return TarArchiveInputStream(File(path).inputStream())
    }
}
