/*
 * Lets the user pick a gallery image, crop it, and turn the cropped region into text with the OCR
 * SDK, then hands that text to TextToVoiceActivity. initView requests the OCR access token,
 * prepares a timestamped JPEG path under the cache's imgCache folder and opens the picker at once.
 * onActivityResult decodes the chosen picture at a reduced size and loads it into the crop view.
 * The button crops the view, writes the bitmap to imgFile with saveImage and passes that same file
 * to recGeneralBasic, whose callback builds the text on the UI thread. Cancelling the picker or an
 * error closes the activity, and onDestroy clears imgCache on a background thread.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.GeneralBasicParams
import com.baidu.ocr.sdk.model.GeneralResult
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.ui.dialog.ScanAnimDialog
import com.galvania.tecordtotext.utils.FileUtils
import kotlinx.android.synthetic.main.activity_crop.*
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class CropActivity : BaseActivity() {

    /**
     * Request code that onActivityResult checks to recognize the picker's result.
     */
    private val REQUEST_CODE_GALLERY = 123

    /**
     * Assigned once in initView, so every crop made during this activity's lifetime overwrites the
     * same JPEG just before recGeneralBasic reads it.
     */
    private lateinit var imgFile: File

    /**
     * Created on first use. It is shown before cropping and dismissed in both OCR callbacks and
     * when saving fails.
     */
    private val scanAnimDialog: ScanAnimDialog by lazy {
        ScanAnimDialog(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_crop
    }

    override fun initView() {
        mImmersionBar
                .statusBarColor(android.R.color.transparent)
                .init()

        // Only a failed token request is acted on. It is posted to the UI thread because it shows
        // a toast and finishes the activity.
        OCR.getInstance(this).initAccessToken(object :
            OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken?) {
            }

            override fun onError(error: OCRError?) {
                runOnUiThread {
                    ToastUtil.showToast("出错了")
                    finish()
                }
            }
        }, applicationContext)

        val imgDirPath =
            this.cacheDir.absolutePath + File.separator + "imgCache"

        val imgDir = File(imgDirPath)
        if (!imgDir.exists()) {
            imgDir.mkdirs()
        }

        imgFile = File(imgDir.absolutePath, "${System.currentTimeMillis()}.jpg")

        // The picker opens immediately, and iv_crop has no image until onActivityResult loads one.
        gallery(REQUEST_CODE_GALLERY)

        barBack.setOnClickListener {
            finish()
        }

        btn.setOnClickListener {
            // The crop runs only when the crop view reports canRightCrop; otherwise the tap does
            // nothing.
            if (iv_crop.canRightCrop()) {
                scanAnimDialog.show()
                val crop: Bitmap = iv_crop.crop()
                saveImage(crop, imgFile)
                recGeneralBasic(imgFile)
            }
        }
    }

    private fun gallery(code: Int) {
        val wrapperIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        ForegroundObserver.hideAd = true
        startActivityForResult(wrapperIntent, code)
    }

    private fun saveImage(bitmap: Bitmap, saveFile: File) {
        try {
            val fos = FileOutputStream(saveFile)
            // Quality 100 keeps the full JPEG quality for the file handed to recognition.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: IOException) {
            e.printStackTrace()
            scanAnimDialog.dismiss()
            ToastUtil.showToast("出错了")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every other outcome, including backing out of the picker with no data, closes the
        // activity, since there is nothing to crop.
        if (requestCode == REQUEST_CODE_GALLERY && null != data && null != data.data) {
            val resolver: ContentResolver = contentResolver
            try {
                val uri: Uri? = data.data
                val options = BitmapFactory.Options()
                //只加载图片尺寸
                options.inJustDecodeBounds = true
                // This first pass fills only outWidth and outHeight in options. It consumes the
                // stream, so the decode below opens a new one from the same URI.
                BitmapFactory.decodeStream(resolver.openInputStream(uri!!), Rect(), options)
                //inJustDecodeBounds如果为true的话，是解析不出Bitmap的，相当于预编译
                options.inJustDecodeBounds = false
                //缩放图片的尺寸
                options.inSampleSize = calculateSampleSize(options)
                // The decode may return null, and in that case the crop view is left empty.
                val bitmap = BitmapFactory.decodeStream(resolver.openInputStream(uri), Rect(), options)
                bitmap?.let { iv_crop.setImageToCrop2(it) }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ToastUtil.showToast("出错了")
                finish()
            }
        } else {
            finish()
        }
    }

    private fun calculateSampleSize(options: BitmapFactory.Options): Int {
        val originalHeight: Int = options.outHeight
        val originalWidth: Int = options.outWidth
        var sampleSize = 1
        // Example: a 4000x3000 image takes the else branch, giving 4000 / 1800 = 2 by integer
        // division, so the sample size is 2. A 2000x1900 image gives 2000 / 1800 = 1, which means
        // no reduction.
        if (originalHeight <= 1800 && originalWidth <= 1800) {
            sampleSize = 1
        } else {
            var ratio = 0
            ratio = if (originalHeight > originalWidth) {
                originalHeight / 1800
            } else {
                originalWidth / 1800
            }
            sampleSize = ratio
        }
        // Guarantees the returned sample size is at least 1.
        return if (sampleSize >= 1) sampleSize else 1
    }

    private fun recGeneralBasic(file: File) {
        // 通用文字识别
        val param = GeneralBasicParams()
        param.isDetectDirection = true
        param.imageFile = file
        // Both callbacks post to the UI thread before touching the dialog, starting activities or
        // finishing.
        OCR.getInstance(this)
            .recognizeGeneralBasic(param, object : OnResultListener<GeneralResult> {
                override fun onResult(result: GeneralResult) {
                    runOnUiThread {
                        scanAnimDialog.dismiss()
                        val sb = StringBuilder()
                        // Each recognized word is followed by a tab, so the words "a" and "b"
                        // become "a<tab>b<tab>".
                        for (item in result.wordList) {
                            sb.append(item.words)
                            sb.append("\t")
                        }
                        val intent = Intent(this@CropActivity, TextToVoiceActivity::class.java)
                        intent.putExtra("pic_text", sb.toString())
                        // This activity stays open, so going back from the next screen returns to
                        // the crop view.
                        startActivity(intent)
                    }

                }

                override fun onError(error: OCRError) {
                    runOnUiThread {
                        scanAnimDialog.dismiss()
                        ToastUtil.showToast("出错了:${error.message}")
                        finish()
                    }

                }
            })
    }

    override fun onDestroy() {
        // The directory is deleted on a separate thread so that removing it does not hold up
        // destruction; imgFile no longer exists afterwards.
        Thread {
            FileUtils.deleteDirectory(cacheDir.absolutePath + File.separator + "imgCache")
        }.start()
        super.onDestroy()
    }
}
