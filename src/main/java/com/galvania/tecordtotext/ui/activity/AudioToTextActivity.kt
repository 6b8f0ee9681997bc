/*
 * Plays one recorded audio file from the local database, shows its transcript with the segment
 * being spoken highlighted, and offers transcription, translation, copying and sharing for it.
 * initView loads the FileBean whose id arrives in the intent, then prepares the MediaPlayer, and
 * onResume picks the visible panel from whether data_text exists and whether the user is VIP.
 * Playback position lives in virtualPosition, which a 100 ms ticker advances by the chosen speed
 * and which setVirtualPosition fans out to the seek bar, time label and highlight. Transcription
 * progress arrives as EventBus events handled on the main thread between registration in initView
 * and unregistration in onDestroy.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.SeekBar

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.bean.TextBean
import com.galvania.tecordtotext.bean.event.Complete
import com.galvania.tecordtotext.bean.event.PutBos
import com.galvania.tecordtotext.bean.event.Transfer
import com.galvania.tecordtotext.bean.event.TransferFailure
import com.galvania.tecordtotext.db.DaoUtilsStore
import com.galvania.tecordtotext.db.FileBean
import com.galvania.tecordtotext.https.HttpHelper
import com.galvania.tecordtotext.ui.dialog.CopyDialog
import com.galvania.tecordtotext.ui.dialog.DoubleDialog
import com.galvania.tecordtotext.ui.dialog.ReNameDialog
import com.galvania.tecordtotext.ui.dialog.ShareDialog
import com.galvania.tecordtotext.ui.dialog.TransferDialog
import com.galvania.tecordtotext.ui.dialog.TransferSelectDialog
import com.galvania.tecordtotext.ui.dialog.TranslationDialog
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.ShareUtils

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import java.io.File

import kotlinx.android.synthetic.main.activity_audio_to_text.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also serves as the callback target for three dialogs: DoubleDialog reports a playback speed to
 * doubleCallback, TransferSelectDialog reports a language choice to click, and ShareDialog reports
 * a share target to itemClick.
 */
class AudioToTextActivity : BaseActivity(), DoubleDialog.DoubleCallback,
    TransferSelectDialog.TransferSelectCallback, ShareDialog.ShareDialogCallback {
    /**
     * 播放控件的状态
     */
    enum class Status {
        /**
         * Held in play.tag from initView until the player's onPrepared switches it to
         * STATUS_PAUSE; while it holds, the play button only toasts and the skip buttons do not
         * seek the player.
         */
        STATUS_NO_READY,//未初始化
        STATUS_START,//开始播放
        STATUS_PAUSE,//停止播放
    }

    /**
     * Created or reset in initPlayer and released in onDestroy; Start and Pause dereference it
     * with !! so they assume initPlayer got past its early returns.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only between Start and Pause; the ticker checks it on every run and stops rescheduling
     * itself once it is false.
     */
    private var isRun = false
    /**
     * Playback position in milliseconds, the same unit as seekBar.max (the player's duration) and
     * seekTo. It is counted by the ticker rather than read back from the player, so it only
     * follows the player while the two are started, paused and sought together.
     */
    private var virtualPosition = 0
    /**
     * True only while the user drags the thumb, so only user drags copy progress into
     * virtualPosition; programmatic progress changes from setVirtualPosition just update
     * seekProgress and do not loop back.
     */
    private var isSlide = false
    /**
     * Latest seek bar progress, applied to the player only when the drag ends.
     */
    private var seekProgress = 0
    private var transferSelectDialog: TransferSelectDialog? = null
    private var transferDialog: TransferDialog? = null

    /**
     * Starts empty and is replaced by the parsed data_text in onResume or complete; showText runs
     * only once textLists is non-null.
     */
    private var textBean = TextBean()
    /**
     * Stays -1 until initView reads the extra, whose fallback is 0.
     */
    private var fileId = -1L

    /**
     * Replaced in initView and again in complete by a fresh query, so earlier references to the
     * old object are not updated.
     */
    var fileBean = FileBean()

    /**
     * Runs on the main looper and is also the queue the ticker posts itself on; a message's what
     * field carries the position to put on the seek bar.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            seekBar.progress = msg.what
        }
    }

    /**
     * Multiplier the ticker applies to each 100 ms step; changed only in doubleCallback so the
     * counted position keeps pace with the player's rate.
     */
    private var speed = 1.0f
    private var isCall = false


    /**
     * Single place that keeps the position, start label, seek bar and transcript highlight in
     * step; the seek bar update re-enters onProgressChanged, which with isSlide false only records
     * seekProgress.
     */
    private fun setVirtualPosition(value: Int) {
        virtualPosition = value
        val time: String = TimeUtils.secondToHHmmss(virtualPosition)
        startTime.setText(time)
        //更新文字内容
        seekBar.progress = virtualPosition
        // Before any transcript is parsed textLists is null and showText would fail on the loop.
        if (textBean.textLists != null) {
            showText()
        }
    }

    /**
     *刷新间隔时间
     */
    private val refreshInterval = 100

    /**
     * Each run adds refreshInterval * speed, e.g. 150 ms at speed 1.5 or 75 ms at 0.75, then
     * schedules the next run at the next multiple of 100 ms of uptime.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            if (isRun && mediaPlayer != null) {
                setVirtualPosition(virtualPosition + (refreshInterval * speed).toInt())
                // Posts the same position again so the seek bar is also set from the handler's
                // queue.
                handler.sendEmptyMessage(virtualPosition)
                val s: Long = SystemClock.uptimeMillis()
                // Aligns to the next 100 ms boundary: uptime 12345 gives 12345 + (100 - 45) =
                // 12400, and an exact 12300 gives a full step to 12400.
                val end: Long =
                    s + (refreshInterval - s % refreshInterval)
                handler.postAtTime(this, end)
            }
        }
    }


    override fun getLayoutId(): Int = R.layout.activity_audio_to_text

    override fun initView() {
        mImmersionBar
            .statusBarColor(R.color.white)
            .statusBarDarkFont(true)
            .init()
        // Normal mode with speakerphone on routes playback to the loudspeaker.
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setMode(AudioManager.MODE_NORMAL)
        audio.setSpeakerphoneOn(true)
        // Must be registered before a transcription is started here so the PutBos, Transfer,
        // Complete and TransferFailure handlers receive their events.
        EventBus.getDefault().register(this)
        transferSelectDialog = TransferSelectDialog(this@AudioToTextActivity, this)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, p1: Int, p2: Boolean) {
                seekProgress = p1
                if (isSlide) {
                    setVirtualPosition(seekProgress)
                }
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                isSlide = true
            }

            // While dragging, only the labels and highlight move; the player jumps to the dropped
            // position once the finger lifts.
            override fun onStopTrackingTouch(p0: SeekBar?) {
                isSlide = false
                mediaPlayer?.seekTo(seekProgress)
            }

        })
        play.tag = Status.STATUS_NO_READY
        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // Newlines are removed before counting, so the blank lines showText inserts between
            // segments do not add to the count: "ab\n\ncd\n\n" shows 4字.
            override fun afterTextChanged(p0: Editable?) {
                val s = p0?.toString()?.replace("\n", "")
                textCount.text = "${s?.length}字"
            }
        })
        // The query result is used without a null check, so the id must match a stored row.
        fileId = intent.getLongExtra(File_ID, 0L)
        fileBean =
            DaoUtilsStore.getInstance().fileDaoUtils.queryById(fileId)
        // Stamps the row with the time it was last opened and saves it right away.
        fileBean.setLately(System.currentTimeMillis())
        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
        barTitle.text = fileBean.getFile_name()
        var s = fileBean.getFile_name()
        // Drops the extension for the dialog title, e.g. "memo.m4a" becomes "memo"; the name must
        // contain a dot, since substring(0, -1) throws.
        s = s.substring(0, s.lastIndexOf("."))
        transferDialog = TransferDialog(this, s)
        // The translation panel reopens only when the saved state is 1 and a translation text is
        // stored.
        if (fileBean.getTranslation_state() == 1) {
            if (fileBean.getData_text_translation().length > 0) {
                visible(translationRootView)
                text2.text = fileBean.getData_text_translation()
            }
        }
        if (OtherUtils.isVip()) {
            gone(vip_icon)
        }
        // initPlayer may finish the activity when the file is missing or unreadable; listeners are
        // still attached afterwards.
        initPlayer()
        initClickListener()
    }

    /**
     * Runs on every return to the foreground, for example back from VipActivity, so the panels
     * follow the current VIP status and transcription state.
     */
    override fun onResume() {
        super.onResume()
        // A null data_text means no transcript exists yet, so translate and copy are disabled with
        // their grey icons.
        if (fileBean.getData_text() == null) {
            //未转写
            translation_icon.setImageResource(R.drawable.ic_to_translation)
            copy_icon.setImageResource(R.drawable.ic_to_copy)
            translation.isEnabled = false
            copy.isEnabled = false
            if (OtherUtils.isVip()) {
                visible(transferRootView)
                gone(textRootView, vipRootView)
                // A stored task id means a transcription was already created; its status is
                // requested from HttpHelper and the tip replaces the start button.
                if (fileBean.getTask_id() != null) {
                    //存在task id，在队列等待转写
                    val taskId: String = fileBean.getTask_id()
                    HttpHelper.queryAudioToTextTask(taskId)
                    visible(transferTip)
                    gone(transferBtn)
                } else {
                    //不存在task id,需要创建转写任务
                    visible(transferBtn)
                    gone(transferTip)
                }
            } else {
                //vip过期或不为vip
                visible(vipRootView)
                gone(textRootView, transferRootView)
            }
        } else {
            //已转写
            visible(textRootView)
            gone(vipRootView)
            // The transcript shows as plain text until playback moves and showText replaces it
            // with the highlighted version.
            textBean = GsonUtils.parseObject(fileBean.getData_text(), TextBean::class.java)
            text.text = textBean.getText()
        }
    }

    private fun initClickListener() {
        barBack.setOnClickListener {
            // Same result code and exit as onBackPressed, so the caller sees both back paths
            // alike.
            setResult(BACK_CODE)
            finish()
        }
        play.setOnClickListener {
            // The tag set by initPlayer, Start and Pause decides the action, so taps before
            // onPrepared cannot reach the player.
            when (it.tag) {
                Status.STATUS_START -> {
                    Pause()
                }
                Status.STATUS_PAUSE -> {
                    Start()
                }
                else -> {
                    ToastUtil.showToast("正在初始化")
                }
            }
        }
        barTitle.setOnClickListener {
            ReNameDialog(
                this@AudioToTextActivity,
                fileBean, RenameCallbackImpl(this@AudioToTextActivity)
            ).show()
        }
        to_text.setOnClickListener {
            startActivity(Intent(this, VipActivity::class.java))
        }
        // Toggles the bottom controls and swaps the icon to match the new state.
        fullScreen.setOnClickListener {
            if (bottomView.visibility == View.GONE) {
                visible(bottomView)
                fullScreen.setImageResource(R.drawable.ic_full_screen)
            } else {
                gone(bottomView)
                fullScreen.setImageResource(R.drawable.ic_full_screen_n)
            }
        }
        transferBtn.setOnClickListener {
            //执行转写
            transferSelectDialog?.show()


        }
        playSpeed.setOnClickListener {
            // The player's current rate seeds the dialog, falling back to 1.0f when the player or
            // its params are null.
            val f = mediaPlayer?.playbackParams?.speed ?: 1.0f
            DoubleDialog(this, f, this).show()
        }
        playBack.setOnClickListener {
            // Rewinds 10 000 ms clamped at zero: 7000 becomes 0 and 25000 becomes 15000.
            if (virtualPosition - 10 * 1000 < 0) {
                setVirtualPosition(0)
            } else {
                setVirtualPosition(virtualPosition - 10 * 1000)
            }
            if (play.tag != Status.STATUS_NO_READY) mediaPlayer?.seekTo(virtualPosition)
        }
        playForward.setOnClickListener {
            // Skips ahead 10 000 ms and, once the player is prepared, seeks it to the same
            // position.
            setVirtualPosition(virtualPosition + 10 * 1000)
            if (play.tag != Status.STATUS_NO_READY) mediaPlayer?.seekTo(virtualPosition)
        }
        tailoring.setOnClickListener {
            val intent = Intent(this, TailoringActivity::class.java)
            intent.putExtra("file_path_key", fileBean.getFile_path())
            startActivity(intent)
        }
        // Non-VIP users are sent to VipActivity; the stored JSON and its text are both checked for
        // emptiness before anything is copied.
        copy.setOnClickListener {
            if (!OtherUtils.isVip()) {
                startActivity(Intent(this, VipActivity::class.java))
                return@setOnClickListener
            }
            if (fileBean.getData_text() == "") {
                ToastUtil.showCenterToast("内容为空，无法复制")
            } else {
                val textBean =
                    GsonUtils.parseObject(fileBean.getData_text(), TextBean::class.java)
                if (textBean.text == "") {
                    ToastUtil.showCenterToast("内容为空，无法复制")
                } else {
                    //可以复制
                    if (translationRootView.visibility == View.GONE) {
                        //未触发翻译
                        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        // 创建普通字符型ClipData
                        val mClipData = ClipData.newPlainText("text", text.text.toString())
                        // 将ClipData内容放到系统剪贴板里。
                        cm.setPrimaryClip(mClipData)
                        ToastUtil.showToast("复制成功")
                    } else {
                        // With a translation visible the choice is handed to CopyDialog;
                        // commitAllowingStateLoss lets the fragment be added even after the
                        // activity state has been saved.
                        supportFragmentManager.beginTransaction()
                            .add(CopyDialog(CopyCallbackImpl(this)), null)
                            .commitAllowingStateLoss()
                    }

                }
            }
        }
        close2.setOnClickListener {
            // Resetting the saved state to 0 keeps the panel closed the next time initView runs.
            fileBean.setTranslation_state(0)
            DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
            gone(translationRootView)

        }
        translation.setOnClickListener {
            // Translation needs stored transcript JSON; null and empty are both rejected.
            if (fileBean.getData_text() == null || fileBean.getData_text().length == 0) {
                ToastUtil.showCenterToast("未找到文字")
                return@setOnClickListener
            }
            TranslationDialog(this, TranslationCallbackImpl(this)).show()
        }
        share.setOnClickListener {
            ShareDialog(this, fileBean, this).show()
        }

    }


    /***
     * 不可使用
     */
    private fun disableActions() {
        barTitle.isEnabled = false
        translation.isEnabled = false
        copy.isEnabled = false
        translation_icon.setImageResource(R.drawable.ic_to_translation)
        copy_icon.setImageResource(R.drawable.ic_to_copy)
    }

    /***
     * 可使用
     */
    private fun enableActions() {
        barTitle.isEnabled = true
        translation.isEnabled = true
        copy.isEnabled = true
        translation_icon.setImageResource(R.drawable.ic_to_translation_y)
        copy_icon.setImageResource(R.drawable.ic_to_copy_y)
    }


    /**
     * Communication mode with speakerphone on routes audio to the loudspeaker.
     */
    private fun changeToSpeaker() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = true // 设置扬声器播放
    }

    /**
     * Communication mode with speakerphone off routes audio to the earpiece.
     */
    private fun changeToReceiver() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = false // 设置为听筒模式
    }

    private fun initPlayer() {
        // A reused player is stopped and reset back to the idle state, which setDataSource
        // requires.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
        } else {
            mediaPlayer!!.stop()
            mediaPlayer!!.reset()
        }
        val file = File(fileBean.getFile_path())
        // A missing file or a failing setDataSource closes the screen with a toast instead of
        // leaving an unusable player.
        if (!file.exists()) {
            ToastUtil.showToast("未找到该文件")
            finish()
            return
        }
        try {
            mediaPlayer!!.setDataSource(fileBean.getFile_path())
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showToast("加载该文件失败")
            finish()
            return
        }
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener {
            // The seek bar range is the duration in milliseconds, matching virtualPosition and
            // seekTo.
            seekBar.max = mediaPlayer!!.duration
            endTime.text = TimeUtils.secondToHHmmss(mediaPlayer!!.duration)
            // At the end, playback pauses and rewinds to 0, and restarts when the
            // "audio_playback_loop" preference is true.
            mediaPlayer?.setOnCompletionListener {
                Pause()
                setVirtualPosition(0)
                mediaPlayer?.seekTo(0)
                if (SPUtil.getInstance().getBoolean("audio_playback_loop", false)) {
                    Start()
                }

            }
            //可以播放了
            play.tag = Status.STATUS_PAUSE
        }
    }

    /**
     * The ticker is removed before being posted, so calling Start while already playing, as
     * doubleCallback does, never leaves two tickers advancing the position twice as fast.
     */
    private fun Start() {
        play.setImageResource(R.drawable.ic_play_start)
        mediaPlayer!!.start()
        isRun = true
        play.tag = Status.STATUS_START
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, refreshInterval.toLong())
    }

    /**
     * Removing the ticker freezes virtualPosition at the paused point, so resuming continues from
     * it.
     */
    private fun Pause() {
        play.setImageResource(R.drawable.ic_play_stop)
        mediaPlayer!!.pause()
        isRun = false
        handler.removeCallbacks(runnable)
        play.tag = Status.STATUS_PAUSE
    }

    /**
     * Rebuilds the whole transcript on every position change, each segment followed by a blank
     * line. A segment is highlighted when beginTime < position <= endTime: for 2000–5000, position
     * 2000 is not highlighted while 2100 and 5000 are. beginTime and endTime must be non-null
     * because of !!.
     */
    private fun showText() {
        val ssb = SpannableStringBuilder()
        for (textList: TextBean.TextList in textBean.textLists) {
            if (virtualPosition > textList.beginTime!! && virtualPosition <= textList.endTime!!
            ) {
                //说话中
                val span = SpannableString(textList.res)
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FF19AC59")),
                    0,
                    span.length,
                    SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ssb.append(span).append("\n\n")

            } else {
                val span = SpannableString(textList.res)
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#343434")),
                    0,
                    span.length,
                    SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ssb.append(span).append("\n\n")
            }
        }
        text.text = ssb
    }

    /**
     * Upload finished: the dialog title moves on to creating the task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun putBosOver(putBos: PutBos) {
        transferDialog?.setTitle("正在创建转写任务...")
    }

    /**
     * The task is running: the dialog title changes to transcribing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transfer(transfer: Transfer) {
        transferDialog?.setTitle("正在转写...")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun complete(complete: Complete) {
        enableActions()
        gone(vipRootView, transferRootView)
        visible(textRootView)
        DaoUtilsStore.getInstance().fileDaoUtils.clean()
        fileBean = DaoUtilsStore.getInstance().fileDaoUtils.queryById(fileId)
        textBean = GsonUtils.parseObject(fileBean.getData_text(), TextBean::class.java)
        text.text = textBean.getText()
        transferDialog?.toastOnDismiss = false
        transferDialog?.dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun transferFailure(transferFailure: TransferFailure) {
        transferDialog?.toastOnDismiss = false
        transferDialog?.dismiss()
        transferTip.text = "转写失败"
    }

    override fun onBackPressed() {
        setResult(BACK_CODE)
        finish()
    }

    override fun onDestroy() {
        // Releases the player and stops the ticker before unregistering from EventBus.
        mediaPlayer?.release()
        handler.removeCallbacks(runnable)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun doubleCallback(value: Float, label: String) {
        // PlaybackParams needs API 23; older devices only get a toast and the speed is not
        // changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val params: PlaybackParams? = mediaPlayer?.playbackParams
            params!!.speed = value
            mediaPlayer?.setPlaybackParams(params)
            // Stored so the ticker advances at the new rate, and Start is called so the play
            // state, icon and ticker match a playing player.
            speed = value
            tv_playSpeed.text = "${label}X"
            Start()
        } else {
            ToastUtil.showToast("您的设备不支持该功能")
        }

    }

    override fun click(type: Int) {
        //按所选类型确定转写参数
        val languageId = when (type) {
            1 -> {
                80001
            }
            2 -> {
                1737
            }
            else -> {
                80001
            }
        }
        disableActions()
        gone(transferBtn)
        visible(transferTip)
        transferDialog?.setTitle("上传文件...")
        transferDialog?.show()
        // The transcription pipeline runs off the main thread; the dialog titles are then updated
        // by the PutBos and Transfer handlers, and it is closed by Complete or TransferFailure.
        Thread {
            HomeActivity.transferFormat(fileId, languageId)
        }.start()
        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)

    }

    override fun itemClick(fileBean: FileBean, position: Int) {
        // Non-VIP users can use only position 6, video generation; every other position opens
        // VipActivity. The fileBean here is ShareDialog's parameter, which shadows the field.
        if (!OtherUtils.isVip() && position != 6) {
            startActivity(Intent(this, VipActivity::class.java))
            return
        }
        when (position) {
            0 -> {
                // Positions 0 to 3 and any unknown position all share this flow: upload once on a
                // background thread, save the returned URL on fileBean so later shares skip the
                // upload, then share the URL on the UI thread. The loading dialog is shown only
                // when an upload happens, but is dismissed either way.
                loadingDialog.setTitleText("上传中...")
                Thread {
                    if (fileBean.getUrl() == null) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                        fileBean.setUrl(
                            HttpHelper.putObjectToBOS(
                                System.currentTimeMillis().toString() + "_" + fileBean.getFile_name(),
                                File(fileBean.getFile_path())
                            )
                        )
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        val url = fileBean.getUrl()
                        //分享到微信
                        ShareUtils.shareTextToWX(this, url)
                        ForegroundObserver.hideAd = true
                    }
                }.start()
            }
            1 -> {
                loadingDialog.setTitleText("上传中...")
                Thread {
                    if (fileBean.getUrl() == null) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                        fileBean.setUrl(
                            HttpHelper.putObjectToBOS(
                                System.currentTimeMillis().toString() + "_" + fileBean.getFile_name(),
                                File(fileBean.getFile_path())
                            )
                        )

                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        val url = fileBean.getUrl()
                        //分享到QQ
                        ShareUtils.shareTextToQQ(this, url)
                        ForegroundObserver.hideAd = true

                    }
                }.start()
            }
            2 -> {
                loadingDialog.setTitleText("上传中...")
                Thread {
                    if (fileBean.getUrl() == null) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                        fileBean.setUrl(
                            HttpHelper.putObjectToBOS(
                                System.currentTimeMillis().toString() + "_" + fileBean.getFile_name(),
                                File(fileBean.getFile_path())
                            )
                        )
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        val url = fileBean.getUrl()
                        //分享到全部
                        ShareUtils.shareTextToAll(this, url)
                        ForegroundObserver.hideAd = true

                    }
                }.start()
            }
            3 -> {
                loadingDialog.setTitleText("上传中...")
                Thread {
                    if (fileBean.getUrl() == null) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                        fileBean.setUrl(
                            HttpHelper.putObjectToBOS(
                                System.currentTimeMillis().toString() + "_" + fileBean.getFile_name(),
                                File(fileBean.getFile_path())
                            )
                        )
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        val url = fileBean.getUrl()
                        //分享到全部
                        ShareUtils.shareTextToAll(this, url)
                        ForegroundObserver.hideAd = true

                    }
                }.start()
            }
            4 -> {
                ShareUtils.shareFileToAll(this, fileBean.getFile_path())
                ForegroundObserver.hideAd = true
            }
            5 -> {
                // Shares the transcript text when one exists; otherwise opens a new instance of
                // this screen for the same file.
                if (fileBean.getData_text() != null) {
                    val textBean =
                        GsonUtils.parseObject(fileBean.getData_text(), TextBean::class.java)
                    val text: String = textBean.getText()
                    ShareUtils.shareTextToAll(this, text)
                } else {
                    val intent = Intent(this, AudioToTextActivity::class.java)
                    intent.putExtra(File_ID, fileBean.getFile_id())
                    startActivity(intent)
                }
            }
            6 -> {
                // A cached videoPath is shared directly; without one, an mp4 is generated first.
                if (fileBean.getVideoPath() == null) {
                    loadingDialog.setTitleText("生成视频中...")
                    loadingDialog.show()
                    val file_path = fileBean.getFile_path()!!
                    // The length is passed to -t in whole seconds: 65432 ms becomes 65, and a
                    // failed probe gives 0.
                    val duration: Int = getDuration(file_path) / 1000
                    val videoPath = "${VoiceConstants.SAVE_PATH}${VoiceConstants.SAVE_CHILD_PATH2}${
                        fileBean.getFile_name().substring(
                            0, fileBean.getFile_name().lastIndexOf(".")
                        )
                    }.mp4"
                    // Builds the command: input frame rate 10, the audio file as input, output
                    // size 1920*1080, yuvj420p pixels, length limited to the duration, libx264
                    // encoding, written to SAVE_PATH + SAVE_CHILD_PATH2 + the base name + ".mp4".
                    val commands =
                        RxFFmpegCommandList().append("-r").append("10").append("-i")
                            .append(fileBean.getFile_path()).append("-s").append("1920*1080")
                            .append(
                                "-pix_fmt"
                            ).append("yuvj420p").append("-t").append(
                                duration.toString()
                            ).append("-vcodec").append(
                                "libx264"
                            ).append(
                                videoPath
                            ).build()
                    RxFFmpegInvoke.getInstance()
                        .runCommandAsync(commands, object : RxFFmpegInvoke.IFFmpegListener {
                            // Each listener callback wraps its work in runOnUiThread, so the
                            // dialog and the share run on the main thread whichever thread
                            // RxFFmpeg calls from; only success caches videoPath.
                            override fun onFinish() {
                                runOnUiThread {
                                    fileBean.setVideoPath(videoPath)
                                    DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                                    loadingDialog.dismiss()
                                    ShareUtils.shareFileToAll(
                                        this@AudioToTextActivity,
                                        videoPath
                                    )
                                    ForegroundObserver.hideAd = true

                                }
                            }

                            override fun onProgress(progress: Int, progressTime: Long) {

                            }

                            override fun onCancel() {
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    ToastUtil.showCenterToast("取消生成视频")
                                }
                            }

                            override fun onError(message: String) {
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    ToastUtil.showCenterToast("生成视频失败")
                                }
                            }
                        })
                } else {
                    ShareUtils.shareFileToAll(this, fileBean.getVideoPath())
                    ForegroundObserver.hideAd = true

                }
            }
            else -> {
                loadingDialog.setTitleText("上传中...")
                Thread {
                    if (fileBean.getUrl() == null) {
                        runOnUiThread {
                            loadingDialog.show()
                        }
                        fileBean.setUrl(
                            HttpHelper.putObjectToBOS(
                                System.currentTimeMillis().toString() + "_" + fileBean.getFile_name(),
                                File(fileBean.getFile_path())
                            )
                        )
                        DaoUtilsStore.getInstance().fileDaoUtils.update(fileBean)
                    }
                    runOnUiThread {
                        loadingDialog.dismiss()
                        val url = fileBean.getUrl()
                        //分享到其他
                        ShareUtils.shareTextToAll(this, url)
                        ForegroundObserver.hideAd = true

                    }
                }.start()
            }
        }

    }

    /**
     * Reads the duration synchronously with a throwaway player, returning milliseconds or 0 on any
     * exception; the player is released in finally on both paths.
     */
    private fun getDuration(path: String): Int {
        val mp = MediaPlayer()
        return try {
            mp.setDataSource(path)
            mp.prepare()
            mp.duration
        } catch (e: Exception) {
            e.printStackTrace()
            0
        } finally {
            mp.release()
        }
    }

    companion object {

        /**
         * Intent extra key read with getLongExtra, so callers must put a Long, as position 5 above
         * does with getFile_id().
         */
        const val File_ID = "file_id"
        /**
         * Result code set on every back path so the calling screen can tell this screen closed.
         */
        const val BACK_CODE = 1492
    }

}
