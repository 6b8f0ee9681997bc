/*
 * Turns typed, imported or template text into speech and plays the result back. A conversion
 * re-creates the synthesizer with the current speaker, volume, speed and pitch, then cuts the text
 * into pieces of at most 50 characters and queues each piece with its index as the utterance id.
 * Each piece's audio is written to its own PCM file as data arrives. When the last id finishes,
 * the files are merged into one WAV in the cache, which MediaPlayer plays with a seek bar that a
 * 20 ms runnable moves forward. The main button's tag decides whether a tap converts, pauses or
 * resumes, and the isChange flag blocks a second conversion while one is still running.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.baidu.tts.client.SpeechError
import com.baidu.tts.client.SpeechSynthesizeBag
import com.baidu.tts.client.SpeechSynthesizer
import com.baidu.tts.client.SpeechSynthesizerListener
import com.baidu.tts.client.TtsMode
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.ui.dialog.NoSaveDialog
import com.galvania.tecordtotext.ui.dialog.SelectAnchorDialog
import com.galvania.tecordtotext.ui.dialog.TextToVoiceProgressDialog
import com.galvania.tecordtotext.ui.dialog.VoiceConfigDialog
import com.galvania.tecordtotext.utils.FileUtils
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.recorder.PcmToWav

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 *
 * ClassName:      TextToVoiceActivity
 * Description:     文字转语音
 *
 */
class TextToVoiceActivity : BaseActivity(), SpeechSynthesizerListener,
    SelectAnchorDialog.SelectAnchorDialogCallback {

    /**
     * Gates the progress runnable: start() sets it and pause() clears it, so a queued run stops at
     * its next check.
     */
    private var isRun = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only while the user drags the seek bar, so onProgressChanged updates the time label
     * only for user drags.
     */
    private var isSlide = false
    /**
     * Last seek bar progress in milliseconds, applied to the player when the drag ends.
     */
    private var seekProgress = 0
    private var mSpeechSynthesizer: SpeechSynthesizer? = null
    /**
     * Directory that holds the per-piece PCM files before they are merged.
     */
    private var destDir: String? = null
    /**
     * Timestamped once per activity, so every conversion in this screen overwrites the same cached
     * WAV.
     */
    private var wavName: String? = null

    //语音合成
    private var ttsFile: File? = null
    private var ttsFileBufferedOutputStream: BufferedOutputStream? = null
    private var ttsFileOutputStream: FileOutputStream? = null
    private val skipList = arrayListOf("\n", " ")
    private var textList = mutableListOf<String>()
    private val TAG = "文字转语音"
    /**
     * Paths of the PCM files in the order their synthesis started; they are merged in this order.
     */
    private val pathList = mutableListOf<String>()
    /**
     * Speaker id passed to the synthesizer; anchorCallback changes it, and the change applies from
     * the next conversion on.
     */
    private var speaker = "0" //发声人

    //合成属性
    var volume = 5
    var speed = 5
    var pitch = 5

    /**
     * True from the start of a conversion until it succeeds, fails or reports an error; while
     * true, a conversion tap only shows a toast.
     */
    private var isChange = false
    private val progressDialog: TextToVoiceProgressDialog by lazy {
        TextToVoiceProgressDialog(this)
    }
    private val voiceConfigDialog: VoiceConfigDialog by lazy {
        // The dialog only stores the values; they reach the synthesizer the next time
        // initSpeechSynthesizer runs.
        VoiceConfigDialog(this) { speed, volume, pitch ->
            this.speed = speed
            this.volume = volume
            this.pitch = pitch
        }
    }
    private val baseName = "output-"

    //进度
    private var virtualPosition = 0
    private val refreshInterval = 20 // 刷新进度条的间隔，20ms
    /**
     * Main-thread handler that takes the seek bar progress from the message's what field.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            findViewById<SeekBar>(R.id.seekBar).progress = msg.what
        }
    }

    /**
     * Keeps the field, the start-time label and the seek bar together; callers pass milliseconds.
     */
    private fun setVirtualPosition(virtualPosition: Int) {
        this.virtualPosition = virtualPosition
        LogUtils.e("---------------$virtualPosition")
        findViewById<TextView>(R.id.startTime).text =
            TimeUtils.secondToHHmmss(virtualPosition)
        findViewById<SeekBar>(R.id.seekBar).progress = virtualPosition
    }

    /**
     * Moves the shown position forward by one interval per tick instead of asking the player, and
     * reschedules itself until isRun is false or there is no player.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (!isRun || mediaPlayer == null) {
                return
            }
            setVirtualPosition(virtualPosition + refreshInterval)
            handler.sendEmptyMessage(virtualPosition)
            //下一次执行时间对齐到刷新间隔的整数倍
            val now = SystemClock.uptimeMillis()
            // Aligns the next tick to a multiple of 20 ms, e.g. now = 1013 gives 1013 + 7 = 1020,
            // and now = 1020 gives 1040.
            val next =
                now + (refreshInterval - now % refreshInterval)
            handler.postAtTime(this, next)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_text_to_voice
    }

    private val selectAnchorDialog: SelectAnchorDialog by lazy {
        SelectAnchorDialog(this)
    }

    override fun initView() {
        mImmersionBar.statusBarColor(R.color.white).statusBarDarkFont(true).init()
        // PCM pieces go under the transfer path; the merged WAV goes under the ToAudio path.
        destDir = VoiceConstants.CACHE_PATH + VoiceConstants.ToAudioTransfer_PATH
        wavName = "文字转语音_${TimeUtils.getStringDate()}.wav"
        // NO_READY makes the first button tap start a conversion.
        findViewById<TextView>(R.id.btn).tag = Status.STATUS_NO_READY
        // Text passed in by the caller, such as recognized picture text, fills the editor and the
        // character count.
        val picText = intent.getStringExtra(PIC_TEXT)
        if (!picText.isNullOrEmpty()) {
            findViewById<EditText>(R.id.body).setText(picText)
            findViewById<TextView>(R.id.textNum).text =
                findViewById<EditText>(R.id.body).text.length.toString()
        }
        setGlobalLayoutListener()
        setTextChangedListener()
        selectAnchorDialog.setCallback(this)
        findViewById<ImageView>(R.id.barBack).setOnClickListener {
            // A WAV in the cache means converted audio exists, so leaving asks through
            // NoSaveDialog first; notSave finishes the activity.
            if (File(VoiceConstants.CACHE_PATH + VoiceConstants.ToAudio_PATH + wavName).exists()) {
                NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
                    override fun notSave() {
                        finish()
                    }
                }).show()
            } else {
                finish()
            }
        }
        findViewById<TextView>(R.id.btn).setOnClickListener {
            if (findViewById<EditText>(R.id.body).text.toString().isNotEmpty()) {
                if (!isChange) {
                    this.mSpeechSynthesizer?.release()
                    initSpeechSynthesizer()
                    progressDialog.show()
                    if (!OtherUtils.isVip() && findViewById<EditText>(R.id.body).text.toString().length > 100) {
                        val text = findViewById<EditText>(R.id.body).text.toString().substring(0, 100)
                        splitText(text)
                    } else {
                        splitText(findViewById<EditText>(R.id.body).text.toString())
                    }
                    isChange = true
                    synthetic()
                } else {
                    ToastUtil.showToast("正在转换...")
                }
            } else {
                ToastUtil.showToast("请输入文字")
            }

        }
        findViewById<LinearLayout>(R.id.toggle_anchor).setOnClickListener {
            selectAnchorDialog.setSelect(speaker)
            selectAnchorDialog.show()
        }
        // The tag picks the action: START pauses, PAUSE resumes, and NO_READY (or anything else)
        // converts.
        findViewById<TextView>(R.id.btn).setOnClickListener {
            when (it.tag) {
                Status.STATUS_START -> {
                    pause()
                }

                Status.STATUS_PAUSE -> {
                    start()
                }

                else -> {
                    if (findViewById<EditText>(R.id.body).text.toString().isNotEmpty()) {
                        if (!isChange) {
                            // Releases and re-creates the synthesizer so that the current speaker,
                            // volume, speed and pitch are applied to this run.
                            this.mSpeechSynthesizer?.release()
                            initSpeechSynthesizer()
                            progressDialog.show()
                            // Users who are not VIP convert only the first 100 characters.
                            if (!OtherUtils.isVip() && findViewById<EditText>(R.id.body).text.toString().length > 100) {
                                val text = findViewById<EditText>(R.id.body).text.toString().substring(0, 100)
                                splitText(text)
                            } else {
                                splitText(findViewById<EditText>(R.id.body).text.toString())
                            }
                            // Set before queuing so taps made during synthesis are turned away.
                            isChange = true
                            synthetic()
                        } else {
                            ToastUtil.showToast("正在转换...")
                        }
                    } else {
                        ToastUtil.showToast("请输入文字")
                    }

                }
            }
        }
        //导入文档
        findViewById<TextView>(R.id.sample_text).setOnClickListener {
            startActivityForResult(
                Intent(this, ImportDocumentActivity::class.java),
                111
            )
        }
        // Progress is in milliseconds because player() sets max to the duration.
        findViewById<SeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(p0: SeekBar?) {
                    isSlide = true
                }

                override fun onStopTrackingTouch(p0: SeekBar?) {
                    isSlide = false
                    // Seeking happens only on release, so dragging does not move playback until
                    // the finger lifts.
                    mediaPlayer?.seekTo(seekProgress)
                }

                override fun onProgressChanged(p0: SeekBar?, progress: Int, p2: Boolean) {
                    seekProgress = progress
                    if (isSlide) {
                        setVirtualPosition(progress)
                    }
                }

            })
        findViewById<TextView>(R.id.save).setOnClickListener {
            if (OtherUtils.isVip()) {
                // Copy, duration reading and database insert run off the main thread; UI work is
                // posted back with runOnUiThread.
                Thread {
                    //保存到本地
                    FileUtils.copyFile(
                        File(VoiceConstants.CACHE_PATH + VoiceConstants.ToAudio_PATH + wavName),
                        File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + wavName)
                    )
                    // Success is judged only by whether the target file exists after the copy.
                    val f = File(VoiceConstants.SAVE_PATH + VoiceConstants.SAVE_CHILD_PATH + wavName)
                    if (f.exists()) {
                        val bean = FileBean()
                        bean.file_name = f.name
                        bean.file_path = f.path
                        bean.file_size = f.length()
                        bean.save_time = f.lastModified()
                        bean.is_folder = false
                        bean.duration = OtherUtils.getVoiceLength(f.path)
                        bean.folder_id = 0L
                        // The record is placed at folder id 0 with origin 3 and is not a folder.
                        bean.origin = 3
                        DaoUtilsStore.getInstance().fileDaoUtils.insert(bean)
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("保存成功")
                            // Returns SAVE_CODE to the caller before closing.
                            setResult(SAVE_CODE)
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("保存失败")
                        }
                    }
                }.start()

            } else {
                startActivity(
                    Intent(this, VipActivity::class.java)
                )
            }

        }
        //选择文本模板
        findViewById<LinearLayout>(R.id.material).setOnClickListener {
            startActivityForResult(Intent(this, TextTemplateActivity::class.java), TO_TEXT_TEMPLATE)
        }
        //清空文本
        findViewById<TextView>(R.id.clean).setOnClickListener {
            findViewById<EditText>(R.id.body).setText("")
        }
        findViewById<LinearLayout>(R.id.voice_config).setOnClickListener {
            voiceConfigDialog.show()
        }
    }

    override fun onBackPressed() {
        // Same check as the back arrow, but playback is paused before the dialog appears.
        if (File(VoiceConstants.CACHE_PATH + VoiceConstants.ToAudio_PATH + wavName).exists()) {
            pause()
            NoSaveDialog(this, object : NoSaveDialog.NoSaveCallback {
                override fun notSave() {
                    finish()
                }
            }).show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The VIP state can change on the VipActivity screen, so the label and tip are refreshed
        // each time the activity resumes.
        if (OtherUtils.isVip()) {
            findViewById<TextView>(R.id.btn).text = "开始转换"
            gone(findViewById<TextView>(R.id.vip_tip))
        } else {
            findViewById<TextView>(R.id.btn).text = "试听前100字"
            visible(findViewById<TextView>(R.id.vip_tip))
        }
    }

    /** 初始化SpeechSynthesizer */
    private fun initSpeechSynthesizer() {
        // Every call sets the listener, credentials and all four voice parameters again, so the
        // latest settings apply.
        this.mSpeechSynthesizer = SpeechSynthesizer.getInstance()
        mSpeechSynthesizer?.setContext(this)
        mSpeechSynthesizer?.setSpeechSynthesizerListener(this)
        mSpeechSynthesizer?.setAppId(VoiceConstants.APP_ID)
        mSpeechSynthesizer?.setApiKey(VoiceConstants.API_KEY, VoiceConstants.SECRET_KEY)
        mSpeechSynthesizer?.setParam(SpeechSynthesizer.PARAM_SPEAKER, speaker)
        mSpeechSynthesizer?.setParam(SpeechSynthesizer.PARAM_VOLUME, volume.toString())
        mSpeechSynthesizer?.setParam(SpeechSynthesizer.PARAM_SPEED, speed.toString())
        mSpeechSynthesizer?.setParam(SpeechSynthesizer.PARAM_PITCH, pitch.toString())
        // Online mode: synthesis runs through the service, and results come back through this
        // activity's listener methods.
        mSpeechSynthesizer?.initTts(TtsMode.ONLINE)
    }

    /**
     * Lifts the character-count bar above the soft keyboard and hides the bottom bar while the
     * keyboard is shown.
     */
    private fun setGlobalLayoutListener() {
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            var mScreenHeight = 0
            var mKeyboardHeight = 0
            var mLastKeyboard = Int.MIN_VALUE
            override fun onGlobalLayout() {//当键盘弹出隐藏的时候会 调用此方法。
                val rect = Rect()
                window.decorView.getWindowVisibleDisplayFrame(rect)
                // The screen height is read once and kept for later layouts.
                if (mScreenHeight <= 0) {
                    val wm = getSystemService(WINDOW_SERVICE) as WindowManager
                    val display = wm.defaultDisplay
                    mScreenHeight = display.height
                }
                // The part of the screen not in the visible frame; e.g. height 2000 with a frame
                // from 0 to 1200 gives 800.
                val keyboard = mScreenHeight - rect.bottom + rect.top
                // Layout passes that don't change the covered height are ignored.
                if (keyboard == mLastKeyboard) return
                mLastKeyboard = keyboard
                // More than a fifth of the screen counts as a keyboard; with 2000 px, 800 > 400,
                // so the margin is applied.
                if (Math.abs(keyboard) > mScreenHeight / 5) {
                    mKeyboardHeight = keyboard
                    val params = LinearLayout.LayoutParams(-1, -2)
                    params.setMargins(0, 0, 0, mKeyboardHeight)
                    findViewById<ConstraintLayout>(R.id.numTipRootView).layoutParams = params
                    gone(findViewById<LinearLayout>(R.id.bottomView))
                } else {
                    val params = LinearLayout.LayoutParams(-1, -2)
                    params.setMargins(0, 0, 0, 0)
                    findViewById<ConstraintLayout>(R.id.numTipRootView).layoutParams = params
                    visible(findViewById<LinearLayout>(R.id.bottomView))
                }
            }
        }
        findViewById<LinearLayout>(R.id.rootView).viewTreeObserver
            .addOnGlobalLayoutListener(listener)
    }

    private fun setTextChangedListener() {
        findViewById<EditText>(R.id.body).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(charSequence: Editable?) {
                // Text is capped at 10000 characters. The setText call fires this watcher again,
                // but the second pass is within the limit and does not loop.
                var str = charSequence.toString()
                if (str.length > 10000) {
                    str = str.substring(0, 10000)
                    findViewById<EditText>(R.id.body).setText(str)
                }
                findViewById<TextView>(R.id.textNum).text = str.length.toString()
                // Editing stops playback if a player exists, and the tag is set back so the next
                // tap converts the new text.
                this@TextToVoiceActivity.onPause()
                findViewById<TextView>(R.id.btn).tag = Status.STATUS_NO_READY
            }
        })
    }

    /**
     * Rebuilds textList from the given text and then limits each piece to 50 characters.
     */
    private fun splitText(text: String) {
        textList.clear()
        // Splits on full-width and ASCII punctuation and drops empty pieces, e.g. "a,,b." gives
        // "a" and "b"; spaces and newlines stay in the pieces.
        val list = text.split('，', ',', '。', '?', '!', '`', '、', '.')
        for (s in list) {
            if (s.isNotEmpty()) {
                textList.add(s)
            }
        }
        checkString() //检查是否超过50字
        for (s in textList) {
            LogUtils.d(TAG, s)
        }
    }

    //避免因为长度太大合成失败
    private fun checkString() {
        // The loop bound is read once, so after an insert the method calls itself to rescan the
        // longer list. E.g. one 120-character piece becomes 50 and 70, then 50, 50 and 20.
        val size = textList.size

        if (size > 0) {
            var i = 0
            do {
                if (textList[i].length > 50) { //超过50字则从50处截断
                    val s1 = textList[i].substring(0, 50)
                    val s2 = textList[i].substring(50)
                    textList[i] = s1
                    textList.add(i + 1, s2)
                    checkString()
                    return
                }
            } while (++i < size)
        }
    }

    private fun getSpeechSynthesizeBag(text: String, utteranceId: String): SpeechSynthesizeBag {
        val speechSynthesizeBag = SpeechSynthesizeBag()
        speechSynthesizeBag.setText(text)
        speechSynthesizeBag.setUtteranceId(utteranceId)
        return speechSynthesizeBag
    }

    /**
     * Queues every piece in order, using its index as the utterance id; onSynthesizeFinish depends
     * on these ids to detect the last piece.
     */
    private fun synthetic() {
        var i = 0
        val size = textList.size
        if (size > 0) {
            do {
                mSpeechSynthesizer?.synthesize(
                    textList[i],
                    i.toString()
                )
            } while (++i < size)
        }
    }

    /**
     * Opens a fresh PCM file for this utterance; id "0" marks a new conversion, so the old path
     * list is cleared.
     */
    override fun onSynthesizeStart(s: String?) {
        LogUtils.d("$TAG: 合成开始 ${s} ")
        if (s == "0") {
            pathList.clear()
        }
        val name: String = baseName + s + ".pcm"
        ttsFile = File(destDir, name)
        try {
            // Creates the directory on demand, and deletes a file left by an earlier run so the
            // new one starts empty.
            if (!File(destDir!!).exists()) {
                File(destDir!!).mkdirs()
            }
            if (ttsFile!!.exists()) {
                ttsFile!!.delete()
            }
            ttsFile!!.createNewFile()
            val stream: OutputStream = FileOutputStream(ttsFile)
            ttsFileBufferedOutputStream = BufferedOutputStream(stream)
        } catch (e: IOException) {
            e.printStackTrace()
            LogUtils.d("$TAG: 创建文件失败:" + destDir + name + " ")
            // A failed file creation is raised as a RuntimeException, not reported as a conversion
            // failure.
            throw RuntimeException(e)
        }

        LogUtils.d("$TAG: 创建文件成功:" + destDir + name + " ")
        // Stored without a separator between destDir and name, so the merge depends on destDir
        // ending with one.
        pathList.add(destDir + name)
    }

    override fun onSpeechProgressChanged(s: String?, i: Int) {}

    override fun onSpeechFinish(s: String?) {
        LogUtils.d("$TAG: 播放结束 ${s}")
    }

    /**
     * Called once per piece; it updates the progress dialog, closes that piece's file and, after
     * the last piece, builds and plays the WAV.
     */
    override fun onSynthesizeFinish(s: String?) {
        LogUtils.d("$TAG: 合成结束 ${s}")
        // Skips the progress update for a single piece, where size - 1 would be zero.
        if (textList.size != 1) {
            // Percent of pieces finished, e.g. five pieces and id "2" give 2 * 100 / 4 = 50.
            val progress = (s?.toInt() ?: 0) * 100 / (textList.size - 1)
            progressDialog.setProgress(progress)
        }
        // Flushes and closes the current PCM file before the merge reads it.
        close()
        if (s == (textList.size - 1).toString()) {
            // Joins the PCM files in pathList order into the cached WAV; the result decides the
            // success or failure branch.
            if (PcmToWav.mergePCMFilesToWAVFile(
                    pathList,
                    VoiceConstants.CACHE_PATH + VoiceConstants.ToAudio_PATH + wavName
                )
            ) {
                // Dialogs, toasts and the player are touched only on the UI thread, because this
                // callback may arrive on another thread.
                runOnUiThread {
                    progressDialog.dismiss()
                    ToastUtil.showToast("转换成功")
                    isChange = false
                    setVirtualPosition(0)
                    player()
                }
            } else {
                runOnUiThread {
                    progressDialog.dismiss()
                    ToastUtil.showToast("转换失败")
                    isChange = false
                }
            }
        }
    }

    override fun onSpeechStart(s: String?) {
        LogUtils.d("$TAG: 播放开始 ${s}")
    }

    /**
     * Stops synthesis, clears isChange so the user can retry, and closes the open PCM file.
     */
    override fun onError(s: String?, speechError: SpeechError?) {
        runOnUiThread {
            progressDialog.dismiss()
            LogUtils.d(
                TAG + ": 合成出错：" + speechError?.code + speechError?.description + " "
            )
            mSpeechSynthesizer?.stop()
            ToastUtil.showToast("转换失败")
            isChange = false
        }
        close()
    }

    /**
     * Flushes first so buffered audio reaches the file; each stream is set to null once closed, so
     * calling again does nothing.
     */
    private fun close() {
        if (ttsFileBufferedOutputStream != null) {
            try {
                ttsFileBufferedOutputStream!!.flush()
                ttsFileBufferedOutputStream!!.close()
                ttsFileBufferedOutputStream = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (ttsFileOutputStream != null) {
            try {
                ttsFileOutputStream!!.close()
                ttsFileOutputStream = null
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        LogUtils.d("$TAG  关闭文件成功")
    }


    /**
     * Appends each chunk to the PCM file of the piece that is being synthesized; nothing is
     * written when no file is open.
     */
    override fun onSynthesizeDataArrived(s: String?, bytes: ByteArray, i: Int, i1: Int) {
        try {
            ttsFileBufferedOutputStream?.write(bytes)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Reuses one MediaPlayer, stopping and resetting it before a new source, and prepares
     * synchronously before setting the seek bar range.
     */
    private fun player() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        } else {
            mediaPlayer!!.stop()
            mediaPlayer!!.reset()
        }
        try {
            mediaPlayer!!.setDataSource(VoiceConstants.CACHE_PATH + VoiceConstants.ToAudio_PATH + wavName)
            mediaPlayer!!.prepare()
            // The duration is in milliseconds, so the seek bar and virtualPosition share that
            // unit.
            findViewById<SeekBar>(R.id.seekBar).max = mediaPlayer!!.duration
            findViewById<TextView>(R.id.endTime).text =
                TimeUtils.secondToHHmmss(mediaPlayer!!.duration)
            // At the end of playback the button returns to the paused state and the position is
            // reset to zero.
            mediaPlayer?.setOnCompletionListener {
                pause()
                setVirtualPosition(0)
            }
            start()
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showToast("播放失败")
        }
    }

    /**
     * Needs a prepared player, which player() creates; the callbacks are removed first so only one
     * progress loop runs.
     */
    private fun start() {
        findViewById<TextView>(R.id.btn).text = "暂停播放"
        mediaPlayer!!.start()
        isRun = true
        findViewById<TextView>(R.id.btn).tag = Status.STATUS_START
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, refreshInterval.toLong())
    }

    /**
     * Needs a player. Setting the tag to PAUSE makes the next button tap resume instead of
     * converting.
     */
    private fun pause() {
        findViewById<TextView>(R.id.btn).text =
            if (OtherUtils.isVip()) "开始转换" else "试听前100字"
        mediaPlayer!!.pause()
        isRun = false
        handler.removeCallbacks(runnable)
        findViewById<TextView>(R.id.btn).tag = Status.STATUS_PAUSE
    }

    override fun onPause() {
        super.onPause()
        if (mediaPlayer != null) {
            pause()
        }
    }

    /**
     * Both results append the returned text to the editor; import checks only the result code,
     * while the template also needs request code TO_TEXT_TEMPLATE and result 102.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == ImportDocumentActivity.SUCCESS_BACK_CODE) {
            val s = data?.getStringExtra("text_key")
            findViewById<EditText>(R.id.body).setText("${findViewById<EditText>(R.id.body).text}${s}")
            findViewById<TextView>(R.id.textNum).text =
                findViewById<EditText>(R.id.body).text.length.toString()
        } else if (requestCode == TO_TEXT_TEMPLATE && resultCode == 102) {
            val s = data?.getStringExtra("text_key")
            findViewById<EditText>(R.id.body).setText("${findViewById<EditText>(R.id.body).text}${s}")
            findViewById<TextView>(R.id.textNum).text =
                findViewById<EditText>(R.id.body).text.length.toString()
        }
    }

    /**
     * Deletes the cached audio and the document cache on background threads, then releases the
     * synthesizer and the player.
     */
    override fun onDestroy() {
        Thread {
            FileUtils.deleteDirectory(VoiceConstants.CACHE_PATH + VoiceConstants.ToAudio_PATH)
        }.start()
        Thread {
            val documentCache = File(cacheDir.absolutePath + File.separator + "documentCache")
            if (documentCache.exists()) {
                FileUtils.deleteDirectory(documentCache.path)
            }
        }.start()
        this.mSpeechSynthesizer?.release()
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Values stored in the main button's tag that pick its next action.
     */
    enum class Status {
        STATUS_NO_READY, STATUS_START, STATUS_PAUSE
    }


    companion object {
        /**
         * Result code set after a successful save.
         */
        const val SAVE_CODE = 1458
        const val PIC_TEXT = "pic_text" // 将图片识别文字传递到当前页面上
        const val TO_TEXT_TEMPLATE = 101 //跳转到话术模板
        const val TO_PREVIEW = 1459 //跳转到预览页面
    }

    /**
     * pair.first becomes the speaker id for the next conversion; pair.second is the name shown on
     * screen.
     */
    override fun anchorCallback(pair: Pair<String, String>) {
        speaker = pair.first
        findViewById<TextView>(R.id.anchor).text = pair.second
    }

}
