/*
 * Declares an archive contract: pack a list of files into one output path, or unpack an archive to
 * a target path, each optionally password-protected, with outcomes reported through a ResultBean
 * callback.
 */
package com.abc.module_data_recovery.utils.tar

import com.galvania.tecordtotext.bean.ResultBean
import java.io.File
import java.io.IOException

interface ICompress {
    @Throws(IOException::class)
    fun compress(
        files: List<File>, outputZipPath: String, password: String? = null,
        resultCall: (ResultBean) -> Unit
    )

    fun extract(
        inputZipPath: String, outputFilePath: String, password: String? = null,
        resultCall: (ResultBean) -> Unit
    )

    fun isSupportEncrypt(): Boolean
}
