/*
 * Lets the user pick a .doc, .docx, .txt or .pdf file, extracts its text and returns that text to
 * the calling activity. openDocumentFile launches a content picker for any type. onActivityResult
 * turns the returned URI into a file path with FileTextUtils.uriToFileApiQ, checks the extension
 * and a 10 MB limit, and runs FileTextUtils.getFileText on a worker thread while loadingDialog is
 * shown. Non-empty text, cut to at most 10000 characters, goes back through setResult under
 * TEXT_KEY with SUCCESS_BACK_CODE, and the activity finishes. onDestroy removes the cache's
 * documentCache folder on a background thread.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import com.bumptech.glide.Glide
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.utils.FileTextUtils
import com.galvania.tecordtotext.utils.FileUtils
import kotlinx.android.synthetic.main.activity_import_document.*
import java.io.File

class ImportDocumentActivity : BaseActivity() {

    companion object {
        /**
         * Extra key under which the caller finds the extracted text.
         */
        const val TEXT_KEY = "text_key"
        /**
         * A custom result code rather than RESULT_OK, so the caller must compare against this
         * value.
         */
        const val SUCCESS_BACK_CODE = 147

        /**
         * Suffixes are matched with endsWith against the file name, case-sensitively, so a name
         * ending in ".PDF" is rejected.
         */
        val format: MutableList<String> by lazy {
            val f = mutableListOf<String>()
            f.add(".doc")
            f.add(".docx")
            f.add(".txt")
            f.add(".pdf")
            f
        }
    }

    /**
     * Request code that onActivityResult matches to recognize the picker's result.
     */
    private val TO_SELECT_FILE = 1122

    override fun getLayoutId(): Int {
        return R.layout.activity_import_document
    }

    override fun initView() {
        mImmersionBar
            .statusBarColor(android.R.color.transparent)
            .init()

        barBack.setOnClickListener {
            finish()
        }

        btn.setOnClickListener {
            openDocumentFile()
        }

        Glide
            .with(this)
            .load("file:///android_asset/document/document1.png")
            .into(iv1)

        Glide
            .with(this)
            .load("file:///android_asset/document/document2.png")
            .into(iv2)

        Glide
            .with(this)
            .load("file:///android_asset/document/document3.png")
            .into(iv3)

    }

    private fun openDocumentFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Any MIME type can be picked, and the type is filtered afterwards by file extension.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, TO_SELECT_FILE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_SELECT_FILE && data != null && null != data.data) {
            val uri = data.data

            if (uri == null) {
                ToastUtil.showToast("出错了")
                return
            }

            // A null or empty path means the URI could not be resolved. The user sees a toast and
            // can pick again.
            val path = FileTextUtils.uriToFileApiQ(this, uri)

            if (path.isNullOrEmpty()) {
                ToastUtil.showToast("出错了")
                return
            }

            val file = File(path)

            val regular = format.any {
                file.name.endsWith(it)
            }

            if (regular) {

                // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and a file of exactly that
                // size is still accepted.
                if (file.length() > 10 * 1024 * 1024) {
                    ToastUtil.showToast("文件大于10Mb,无法导入")
                } else {
                    loadingDialog.show()
                    // Extraction runs off the main thread. Its result is posted back with
                    // runOnUiThread because dismissing the dialog, showing toasts and finishing
                    // must happen on the UI thread.
                    Thread {
                        val txt = FileTextUtils.getFileText(this, file.path)
                        runOnUiThread {
                            loadingDialog.dismiss()
                            if (txt.isEmpty()) {
                                ToastUtil.showToast("未发现文字")
                            } else {
                                var resultText = txt

                                // Example: 12000 characters of text are cut to indices 0 to 9999,
                                // which keeps the first 10000.
                                if (txt.length > 10000) {
                                    resultText = txt.substring(0, 10000)
                                }

                                val intent = Intent()
                                intent.putExtra(TEXT_KEY, resultText)
                                setResult(SUCCESS_BACK_CODE, intent)
                                finish()
                            }
                        }
                    }.start()
                }
            } else {
                // For an unsupported extension, a toast is shown and the screen stays open for
                // another pick.
                ToastUtil.showToast("暂不支持该格式")
            }
        }
    }

    override fun onDestroy() {
        // The folder is deleted on a separate thread so the file work does not block destruction.
        Thread {
            val mImportCacheFile =
                File(cacheDir.absolutePath + File.separator + "documentCache")
            if (mImportCacheFile.exists()) {
                FileUtils.deleteDirectory(mImportCacheFile.path)
            }
        }.start()
        super.onDestroy()
    }
}
