/*
 * Finds files on external storage, or under user-chosen folders, whose suffix matches one category
 * and reports each one to a ScanCallBack. getScanFileCountUtil returns a new FileManager built
 * through Builder, so the receiver's own fields stay unset. scanFile then runs scanCountFile on
 * the calling thread. That method walks each root in turn on IO coroutines through countFile and
 * waits for each walk to end. Matching files go through addFileBean, which may decode an image to
 * drop broken ones. stopScan sets a flag that the walk checks for every file it reaches.
 */
package com.galvania.tecordtotext.db

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import com.elmemex.base.BaseApplication
import com.elmemex.base.util.LogUtils
import com.galvania.tecordtotext.ListData
import com.galvania.tecordtotext.VoiceConstants
import java.io.File
import java.io.FilenameFilter
import java.io.InputStream
import java.util.LinkedList
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 遍历文件
 */
@Suppress("UNUSED_DESTRUCTURED_PARAMETER_ENTRY")
class FileManager {
    private var mFilePath: String? = null
    private var ownScanPathList: List<String>? = null
    private var allFolderAndFile = 0
    private var scanOverFolder = 0
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * Set by stopScan and read from IO threads while the walk runs; scanFile resets it to false.
     */
    var scanIsEnd = false
        private set
    /**
     * Maps a category name to the suffixes it accepts; each suffix is compared with a lowercased
     * file suffix.
     */
    private var mCategorySuffix: Map<String, Set<String?>>? = null
    private var callback: ScanCallBack? = null

    /**
     * 异常捕获回调
     */
    private val handler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        // Exceptions thrown inside walk coroutines end up here and are logged, so they do not
        // reach the caller of scanCountFile.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            LogUtils.e(exception.stackTraceToString(), "异常-协程异常")
        }
    }

    /**
     * Every root walk is launched in this scope, which uses the IO dispatcher and the logging
     * handler above.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + handler)

    private val skipPath by lazy { ListData.skipPath }

    fun getScanFileCountUtil(
        type: FileType,
        ownScanPathList: List<String>?,
        callback: ScanCallBack?
    ): FileManager? {
        // Returns null when external storage is not mounted, so callers must handle a missing
        // manager.
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // scanType lives in the companion, so this setting is shared by every FileManager
            // instance.
            scanType = type//扫描类型
            val mapSuffix: MutableMap<String, Set<String?>> = HashMap()
            val folderPaths: Set<String> = HashSet()

            //分类,以及每一类的包含的文件后缀名
            when (type) {
                // Each type adds exactly one key, so the suffix map always holds a single
                // category.
                FileType.Image -> mapSuffix["picture"] = HashSet(ListData.picFormat)
                FileType.Document -> mapSuffix["document"] = HashSet(ListData.documentFormat)
                FileType.Video -> mapSuffix["video"] = HashSet(ListData.videoFormat)
                FileType.Music -> mapSuffix["music"] = HashSet(ListData.audioFormat)
            }
            Builder()
                .setFilePath(Environment.getExternalStorageDirectory().absolutePath) //将要遍历的目录
                .setOwnScanPath(ownScanPathList)
                .setCategorySuffix(mapSuffix)
                .setCallback(callback)
                .create()
        } else {
            null
        }
    }

    /**
     * 扫描文件
     */
    fun scanFile() {
        startTime = System.currentTimeMillis()
        LogUtils.e("timeTest", "startTime:$startTime")
        // The shared decode options make checkImgDamage decode at a reduced size in an 8-bit alpha
        // config. They stay set after an image scan.
        if (scanType == FileType.Image) {
            options.inSampleSize = 10
            options.inPreferredConfig = Bitmap.Config.ALPHA_8
        }
        scanIsEnd = false
        // Blocks the calling thread until every root has been walked, or until the walk stops
        // after stopScan.
        scanCountFile()
    }

    class Builder {
        private var mFilePath: String? = null
        private var ownScanPathList: List<String>? = null
        private var mCategorySuffix: Map<String, Set<String?>>? = null
        private var callback: ScanCallBack? = null
        fun setFilePath(filePath: String?): Builder {
            mFilePath = filePath
            return this
        }

        fun setCallback(callback: ScanCallBack?): Builder {
            this.callback = callback
            return this
        }

        fun setOwnScanPath(ownScanPathList: List<String>?): Builder {
            this.ownScanPathList = ownScanPathList
            return this
        }

        fun setCategorySuffix(categorySuffix: Map<String, Set<String?>>?): Builder {
            this.mCategorySuffix = categorySuffix
            return this
        }

        /**
         * Copies the builder's settings into the private fields of the new FileManager, which a
         * nested class is allowed to reach.
         */
        private fun combination(fileManager: FileManager) {
            fileManager.mFilePath = mFilePath
            fileManager.mCategorySuffix = mCategorySuffix
            fileManager.ownScanPathList = ownScanPathList
            fileManager.callback = callback
        }

        fun create(): FileManager {
            val fileManager = FileManager()
            combination(fileManager)
            return fileManager
        }
    }

    private fun addToList(files: MutableList<DocumentFile>, documentFiles: Array<DocumentFile>) {
        files.addAll(documentFiles.asList())
    }

    /**
     * 进行文件遍历，遍历结果汇总返回调用方
     */
    fun scanCountFile() {
        val files = ArrayList<DocumentFile>()
        val context = BaseApplication.mContext
        val uri = FileScanConstant.androidDataTreeUri
        val paths = ownScanPathList
        //判断是遍历外部存储还是遍历用户所选路径
        if (null == paths) {
            // With no path set, the method returns without calling complete.
            val filePath = mFilePath ?: return
            val documentFile = DocumentFile.fromFile(File(filePath))
            addToList(files, documentFile.listFiles())
            if (Build.VERSION.SDK_INT > VoiceConstants.Build_VERSION) {
                val dataFile = DocumentFile.fromTreeUri(context, uri)
                if (dataFile != null) {
                    addToList(files, dataFile.listFiles())
                }
            }
            LogUtils.d("FILE-Size=${files.size}")
        } else {
            // A chosen path is kept as a root only if it exists and is not a file; otherwise it is
            // logged and skipped.
            paths.forEachIndexed { index, path ->
                val documentFile= if (Build.VERSION.SDK_INT > VoiceConstants.Build_VERSION) {
                    FileUriUtils.getDocumentFile(context, path)
                } else {
                    DocumentFile.fromFile(File(path))
                }

                if (documentFile.exists() && !documentFile.isFile) {
                    files.add(documentFile)
                    //判断是否是文件夹
                    LogUtils.d("${index}添加文件根路径:${documentFile.uri}")
                } else {
                    LogUtils.e("${index}添加文件根路径失败:${documentFile.uri}")
                }
            }
        }

        // Roots are walked one at a time, and runBlocking waits for each walk before the next one
        // starts.
        files.forEach { root ->
            countFile(root) { f, scope ->
                if (scanIsEnd) {
                    // Cancels this root's walk. The current call still goes on, but the inner
                    // check returns before any file is added.
                    scope.cancel()
                }
                run nested@{
                    mCategorySuffix!!.forEach { (k, v) ->
                        if (scanIsEnd) {
                            return@nested
                        }
                        // A name without a dot gives lastIndexOf -1, so the whole name becomes the
                        // suffix. For "Photo.JPG" the suffix is "jpg".
                        val name = f.name!!
                        val suffix = name.substring(name.lastIndexOf(".") + 1).lowercase(Locale.getDefault())
                        // For images every file is passed on. needCheck is true only when the
                        // suffix is unlisted, so "scan.dat" gets decoded while "a.png" does not,
                        // provided png is listed.
                        if (v.contains(suffix) || scanType == FileType.Image) {
                            addFileBean(f, !v.contains(suffix))
                            return@nested
                        }
                    }
                }
            }.let {
                runBlocking { it.join() }
            }
        }

        endTime = System.currentTimeMillis()
        LogUtils.e("timeTest", "endTime:$endTime")
        LogUtils.e("timeTest", "耗时:${endTime - startTime}")
        callback?.complete()
    }

    fun stopScan() {
        scanIsEnd=true
    }


    /**
     * 遍历文件目录下所有文件，逐个交给fileCall处理
     */
    private fun countFile(
        root: DocumentFile,
        fileCall: (file: DocumentFile, scope: CoroutineScope) -> Unit,
    ): Job {
        // The queue is seeded with the root's direct children and shared by all child coroutines,
        // so every access to it is synchronized.
        val pending = LinkedList(root.listFiles()?.toList() ?: emptyList())

        return coroutineScope.launch {
            val scope = this
            // The outer loop checks again after each drain, because directory listings may add
            // entries after the inner loop found the queue empty.
            while (synchronized(pending) { pending.isNotEmpty() }) {
                // drainJob's join waits for every child it launched, including the async listings,
                // so new entries are queued before the outer check.
                val drainJob = launch {
                    while ((synchronized(pending) { pending.isNotEmpty() })
                        && isActive
                    ) {

                        // Only this loop pops, and other coroutines only add, so the queue cannot
                        // become empty between the check and the pop.
                        val file = synchronized(pending) { pending.pop() }

                        // Each entry gets its own child coroutine, so fileCall can run on several
                        // IO threads at once.
                        launch {
                            if (file.isDirectory) {
                                //如果是文件夹，放到处理列表里

                                async {
                                    val arrays = file.listFiles() ?: emptyArray()
                                    synchronized(pending) {
                                        pending.addAll(arrays)
                                    }
                                    return@async arrays
                                }

                            } else if (file.isFile) {
                                file.length()
                                // The outer walk scope is passed so the callback can cancel the
                                // whole root walk.
                                fileCall(file, scope)
                            }
                        }
                    }
                }
                drainJob.join()
            }
        }
    }


    /**
     * 将文件信息回调给调用方
     *
     * @param file 文件
     */
    private fun addFileBean(file: DocumentFile?, needCheck: Boolean) {
        file ?: return
        val context = BaseApplication.mContext
        try {
            // needCheck is only true for image scans, so the stream is opened only when an image
            // has to be test-decoded.
            if (needCheck) {
                val openInputStream = context.contentResolver.openInputStream(file.uri)
                if (scanType == FileType.Image) {
                    // A file that does not decode as a bitmap is dropped without being reported.
                    if (checkImgDamage(openInputStream)) {
                        openInputStream?.close()
                        return
                    }
                }
                openInputStream?.close()
            }
            //此处在多线程增加数据到功能位置，请注意线程安全，因此此处加锁
            synchronized(callback!!) {
                val fileBean = FileBean()
                fileBean.file_name = file.name
                fileBean.file_path = FileUriUtils.treeToPath(file.uri.toString())
                fileBean.file_size = file.length()
                fileBean.save_time = file.lastModified()
                callback!!.addItemFile(
                    fileBean
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun filterFile(documentFile: DocumentFile): Boolean {
        val path = "${documentFile.parentFile}/${documentFile.name}"
        return ownScanPathList!!.any { it.contains(path) }
    }

    enum class FileType {
        Image,
        Video,
        Document,
        Music
    }

    /**
     * addItemFile may be called from several IO threads, but only under the callback's lock.
     * complete is called once a scanCountFile run finishes its roots.
     */
    interface ScanCallBack {
        fun addItemFile(fileBean: FileBean)
        fun complete()
    }


    /**
     * 过滤隐藏目录（以.开头）
     */
    private fun noUserHideDir(): FilenameFilter {
        return FilenameFilter { file, _ -> !file.name.startsWith(".") }
    }

    companion object {
        /**
         * These options are shared by every decode, and scanFile changes them when it scans
         * images.
         */
        private val options = BitmapFactory.Options()

        /**
         * Returns true when decodeStream yields no bitmap. A decoded bitmap is recycled right
         * away, since only whether it decodes matters.
         */
        fun checkImgDamage(inputStream: InputStream?): Boolean {
            val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
            var broken = false
            if (null == bitmap) {
                broken = true
            }
            bitmap?.recycle()
            return broken
        }


        /**
         * Defaults to Image until getScanFileCountUtil sets it; scanFile and the file filter read
         * it.
         */
        private var scanType: FileType = FileType.Image

    }


}
