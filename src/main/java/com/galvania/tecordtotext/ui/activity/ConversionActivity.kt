/*
 * Lets the user choose an output format, sampling rate, bitrate and channel count for one audio
 * file passed in by intent extras, then transcodes it with FFmpeg and records the result. initView
 * reads the file name and path and closes the screen if either is missing. initRecycler wires four
 * option grids whose tap callbacks overwrite the activity's option fields. The button runs check
 * and then toConversion, which builds an FFmpeg command from those fields and runs it
 * asynchronously. When the output file exists after FFmpeg finishes, it is saved as a FileBean and
 * the caller receives CONVERSION_SUCCESS.
 */
package com.galvania.tecordtotext.ui.activity

import androidx.recyclerview.widget.GridLayoutManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.ListData
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.ConversionAdapter
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.utils.OtherUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_conversion.*
import java.io.File

/** 文件格式转换页面 */
class ConversionActivity : BaseActivity() {

    /**
     * Intent extra keys that callers must set; initView finishes the activity when either value is
     * missing or empty.
     */
    companion object {
        const val FILE_NAME_KEY = "file_name_key"
        const val FILE_PATH_KEY = "file_path_key"
    }

    private var fileName: String = ""
    private var filePath: String = ""
    /**
     * newName holds the output base name without extension and savePath the output directory;
     * toConversion sets both, and the FFmpeg finish callback reads them again to find the file.
     */
    private var newName: String = ""
    private var savePath: String = ""
    //格式
    private var format: String = "mp3"
    //采样频率
    private var rate: Int = 44100
    //比特率 (kbps)
    private var bit: Int = 160
    //声道数，0 表示不指定
    private var channel: Int = 0

    /**
     * One adapter per option grid; each reports the tapped value as Any?, which the callbacks in
     * initRecycler cast to the matching field type.
     */
    private val formatAdapter: ConversionAdapter = ConversionAdapter()
    private val samplingAdapter: ConversionAdapter = ConversionAdapter()
    private val bitAdapter: ConversionAdapter = ConversionAdapter()
    private val channelAdapter: ConversionAdapter = ConversionAdapter()

    override fun getLayoutId() = R.layout.activity_conversion

    override fun initView() {
        mImmersionBar
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()

        // A missing extra becomes an empty string, so the check below handles both null and empty.
        fileName = intent.getStringExtra(FILE_NAME_KEY) ?: ""
        filePath = intent.getStringExtra(FILE_PATH_KEY) ?: ""

        if (fileName == "" || filePath == ""){
            ToastUtil.showToast("音频载入失败")
            // The return is needed because finish only schedules closing; without it, initRecycler
            // and the click listeners would still be set up.
            finish()
            return
        }

        initRecycler()

        barBack.setOnClickListener { finish() }
        btn.setOnClickListener { if (check()) toConversion() }
    }

    private fun initRecycler(){
        val formatLayoutManager = GridLayoutManager(this, 3)
        val samplingLayoutManager = GridLayoutManager(this, 3)
        val bitLayoutManager = GridLayoutManager(this, 3)
        val channelLayoutManager = GridLayoutManager(this, 3)

        // The item at position 0 takes the full row of 3 spans and every other item takes one
        // span, so 7 items lay out as one full-width row followed by two rows of three.
        formatLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    3
                }else{
                    1
                }
            }
        }
        samplingLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    3
                }else{
                    1
                }
            }
        }
        bitLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    3
                }else{
                    1
                }
            }
        }
        channelLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) {
                    3
                }else{
                    1
                }
            }
        }

        recycler_format.layoutManager = formatLayoutManager
        recycler_sampling.layoutManager = samplingLayoutManager
        recycler_bit.layoutManager = bitLayoutManager
        recycler_channel.layoutManager = channelLayoutManager

        recycler_format.adapter = formatAdapter
        recycler_sampling.adapter = samplingAdapter
        recycler_bit.adapter = bitAdapter
        recycler_channel.adapter = channelAdapter

        // Until the user taps an item, the fields keep their declared defaults of mp3, 44100, 160
        // and 0.
        formatAdapter.setData(ListData.conversionFormat)
        samplingAdapter.setData(ListData.conversionSampling)
        bitAdapter.setData(ListData.conversionBit)
        channelAdapter.setData(ListData.conversionChannel)

        formatAdapter.setCallback(object : ConversionAdapter.ConversionAdapterCallback{
            override fun itemClickCallback(value: Any?) {
               // The cast throws ClassCastException if the format list delivers a non-String
               // value; the other three callbacks likewise expect Int.
               format = value as String
            }

        })
        samplingAdapter.setCallback(object : ConversionAdapter.ConversionAdapterCallback{
            override fun itemClickCallback(value: Any?) {
                rate = value as Int
            }

        })
        bitAdapter.setCallback(object : ConversionAdapter.ConversionAdapterCallback{
            override fun itemClickCallback(value: Any?) {
                bit = value as Int
            }

        })
        channelAdapter.setCallback(object : ConversionAdapter.ConversionAdapterCallback{
            override fun itemClickCallback(value: Any?) {
                // Tapping an entry whose value is 0 selects the command branch without -ac.
                channel = value as Int
            }

        })
    }

    private fun toConversion(){
        // The extension is the text after the last dot, so "song.wav" gives "wav"; converting to
        // the same format is refused before any work starts.
        val extension = fileName.substring(fileName.lastIndexOf(".") + 1)
        if (extension == format){
            ToastUtil.showShortToast("当前已是${format}格式，无需进行转换")
            return
        }
        loadingDialog.show()
        // For "song.wav" to mp3, the base becomes "song" and then "转格式_song.mp3", which is passed
        // through OtherUtils.getFileName; the extension is then stripped again, so newName holds
        // only the base.
        newName = fileName.substring(0, fileName.lastIndexOf("."))
        newName = "转格式_${newName}.$format"
        newName = OtherUtils.getFileName(newName)
        newName = newName.substring(0, newName.lastIndexOf("."))
        // The output path is savePath + newName + "." + format, and onFinish rebuilds the same
        // string to locate the file.
        savePath = VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH
        val cmd = RxFFmpegCommandList()
        // With channel 0, no -ac option is passed, so FFmpeg keeps its default channel handling.
        // The other branch adds -ac and also -y, which lets FFmpeg overwrite an existing output
        // file.
        if (channel == 0){
            // -ar sets the sampling rate and -ab the bitrate; for example, 44100 and 160 produce
            // "-ar 44100 -ab 160k".
            cmd.append("-i")
                .append(filePath)
                .append("-ar")
                .append(rate.toString())
                .append("-ab")
                .append("${bit}k")
                .append("${savePath}${newName}.${format}")
        }else{
            cmd.append("-y")
                .append("-i")
                .append(filePath)
                .append("-ar")
                .append(rate.toString())
                .append("-ac")
                .append(channel.toString())
                .append("-ab")
                .append("${bit}k")
                .append("${savePath}${newName}.${format}")


        }

        // runCommandAsync returns at once, and the listener may be called off the main thread, so
        // every dialog and toast change goes through runOnUiThread.
        RxFFmpegInvoke.getInstance().runCommandAsync(cmd.build(), object : RxFFmpegInvoke.IFFmpegListener{
            override fun onFinish() {
                runOnUiThread { loadingDialog.dismiss() }
                if (savePath != "" && newName != "" && format != ""){
                    val file = File(savePath + newName + "." + format)
                    // A database row is written only if the expected output file exists; otherwise
                    // the dialog is dismissed but no toast or result is shown.
                    if (file.exists()){
                        val fileBean = FileBean()
                        fileBean.file_name = file.name
                        fileBean.file_path = file.path
                        fileBean.file_size = file.length()
                        fileBean.folder_id = 0
                        fileBean.save_time = file.lastModified()
                        fileBean.duration = OtherUtils.getVoiceLength(file.path)
                        fileBean.is_folder = false
                        fileBean.origin = 9
                        DaoUtilsStore.getInstance().fileDaoUtils.insert(fileBean)
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("转换完成")
                            // CONVERSION_SUCCESS tells the caller that a new file was added.
                            setResult(AudioSelectActivity.CONVERSION_SUCCESS)
                            // finish runs after setResult, so the caller receives the result code
                            // when this screen closes.
                            finish()
                        }
                    }
                }else{
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showCenterToast("转换失败")
                    }
                }
            }

            // Progress is ignored; the loading dialog stays up until finish, cancel or error.
            override fun onProgress(progress: Int, progressTime: Long) {
            }

            override fun onCancel() {
                runOnUiThread { loadingDialog.dismiss() }
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("转换取消")
                }
            }

            override fun onError(message: String?) {
                runOnUiThread { loadingDialog.dismiss() }
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("转换失败")
                }
            }
        })

    }

    /**
     * Only mp3 and wma limit the rate, to at most 48000 Hz. For example, 96000 with mp3 shows a
     * toast and blocks the conversion, while every other format passes. The return false inside
     * the branch exits check directly.
     */
    private fun check():Boolean{
        return when(format){
            "mp3"->{
                if (rate > 48000){
                    ToastUtil.showToast("MP3格式暂不支持该采样率")
                    return false
                }else{
                    true
                }
            }
            "wma"->{
                if (rate > 48000){
                    ToastUtil.showToast("wma格式暂不支持该采样率")
                    return false
                }else{
                    true
                }
            }
            else->{
                true
            }
        }
    }

}
