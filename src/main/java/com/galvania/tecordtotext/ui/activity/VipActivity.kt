/*
 * Shows a membership purchase screen with a horizontal list of four plans, a list of testimonials,
 * a choice between the "ALI" and "WX" pay methods, a coupon toggle that reprices the VIP13 plan,
 * and a countdown measured from a stored start time. The pay button, and the offer dialog shown on
 * back, send logged-in users who are not VIP into buyVip. buyVip hands the selected plan and the
 * pay type to PayUtils and raises the loading dialog. On the first resume after that, onResume
 * waits three seconds and re-runs the stored phone or third-party login. The response handlers
 * then judge success by OtherUtils.isVip, dismiss the dialog and close the screen on success;
 * isPaying and showDialog carry the state from buyVip to onResume.
 */
package com.galvania.tecordtotext.ui.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.base.BaseConstant
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.PackageUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.TimeUtils
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.ToastUtils
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.VoiceConstants
import com.galvania.tecordtotext.adapter.CommentAdapter
import com.galvania.tecordtotext.adapter.VipAdapter
import com.galvania.tecordtotext.bean.CommentBean
import com.galvania.tecordtotext.bean.DataBean
import com.galvania.tecordtotext.bean.VipItemBean
import com.galvania.tecordtotext.ui.dialog.VipSaleDialog
import com.galvania.tecordtotext.utils.HttpUtils
import com.galvania.tecordtotext.utils.OtherUtils
import com.galvania.tecordtotext.utils.PayUtils
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap

class VipActivity : BaseActivity(), VipAdapter.ItemCallback {

    /**
     * Kept only so onDestroy can cancel the countdown; it stays null when the countdown had
     * already reached zero.
     */
    private var valueAnimator: ValueAnimator? = null
    /**
     * The same list instance is given to VipAdapter and later scanned by buyVip for the first
     * entry whose select flag is set.
     */
    private val vipList = ArrayList<VipItemBean>()
    private val commentList = ArrayList<CommentBean>()
    private var adapter: VipAdapter? = null
    private val commentAdapter: CommentAdapter by lazy { CommentAdapter() }
    /**
     * Any value other than ALI_PAY, not just WX_PAY, marks the WX row. The declared 0 does not run
     * the setter, so the icons are first drawn when initView assigns ALI_PAY.
     */
    var paySelectType = 0
        set(value) {
            field = value
            if (value == ALI_PAY) {
                findViewById<ImageView>(R.id.ali_pay_select)
                    .setImageResource(R.drawable.ic_select_y)
                findViewById<ImageView>(R.id.wx_pay_select)
                    .setImageResource(R.drawable.ic_select_n)
            } else {
                findViewById<ImageView>(R.id.ali_pay_select)
                    .setImageResource(R.drawable.ic_select_n)
                findViewById<ImageView>(R.id.wx_pay_select)
                    .setImageResource(R.drawable.ic_select_y)
            }
        }

    /**
     * 是否正在购买
     */
    var isPaying = false

    /**
     * 跳转支付宝 或 微信返回后 显示次数
     */
    var showDialog = 0

    /**
     * Cleared by the sale dialog's second callback; after that, backEvent finishes the activity
     * without offering the dialog again.
     */
    private var needSaleDialog = true

    override fun getLayoutId() = R.layout.activity_vip

    /**
     * Codes stored in paySelectType; ALI_PAY's 0 is also paySelectType's initial value.
     */
    private var ALI_PAY = 0
    private val WX_PAY = 1

    /**
     * Each assignment swaps the coupon icon and rewrites new_price of the VIP13 entry: 149.00 with
     * the coupon, 249.00 without. For example, toggling off turns the lifetime plan's 149.00 into
     * 249.00, the first price it was built with in initView.
     */
    private var useCoupon = true
        set(value) {
            field = value
            if (field) {
                findViewById<ImageView>(R.id.iv_card_select)
                    .setImageResource(R.drawable.ic_vip_page_select_y)
            } else {
                findViewById<ImageView>(R.id.iv_card_select)
                    .setImageResource(R.drawable.ic_vip_page_select_n)
            }
            // Does nothing while adapter is null. initView creates the adapter before assigning
            // useCoupon, so the first assignment already reprices; only the changed row is
            // rebound.
            adapter?.mList?.forEach {
                if (it?.vipType == "VIP13") {
                    if (value) {
                        it?.new_price = 149.00
                    } else {
                        it?.new_price = 249.00
                    }
                    adapter?.notifyItemChanged(adapter?.mList?.indexOf(it) ?: 0)
                }
            }
        }


    override fun initView() {
        mImmersionBar.statusBarColor("#FF1A1B20")
            .statusBarDarkFont(false).init()
        // Plans are added in display order: lifetime (VIP13), yearly, quarterly, monthly. Among
        // the four, only the first is built with true in its argument list.
        vipList.add(
            VipItemBean(
                "终身会员", 249.00, 149.00, 36500, true, "VIP13",
                PackageUtils.getAppName(this) + "永久VIP",
                PackageUtils.getAppName(this) + "永久VIP"
            )
        )
        vipList.add(
            VipItemBean(
                "年度会员", 159.00, 139.00, 365, false, "VIP12",
                PackageUtils.getAppName(this) + "一年VIP",
                PackageUtils.getAppName(this) + "一年VIP"
            )
        )

        vipList.add(
            VipItemBean(
                "季度会员", 69.00, 59.00, 90, false, "VIP3",
                PackageUtils.getAppName(this) + "三个月VIP",
                PackageUtils.getAppName(this) + "三个月VIP"
            )
        )

        vipList.add(
            VipItemBean(
                "月度会员", 59.00, 49.00, 30, false, "VIP1", PackageUtils.getAppName(this) + "一个月VIP",
                PackageUtils.getAppName(this) + "一个月VIP"
            )
        )


        // Fixed testimonial entries with numbered ids and bundled avatar images, handed to
        // commentAdapter below.
        commentList.add(
            CommentBean(
                1,
                R.mipmap.ic_vip_avatar_1,
                "lumo",
                "工程师",
                "办公室必备！实在太方便了，每天都要整理会议要，音频录音，现在直接一键可以搞定，不需要慢慢打字了。"
            )
        )
        commentList.add(
            CommentBean(
                2,
                R.mipmap.ic_vip_avatar_2,
                "青柠",
                "文员",
                "非常棒！提高了我的办公效率，本来需要一个小时来整理会议纪要，现在只需要几秒就 可以转成文字，直接导出文档"
            )
        )
        commentList.add(
            CommentBean(
                3,
                R.mipmap.ic_vip_avatar_3,
                "小鹿",
                "学生",
                "考研阶段，感觉很好用，课堂上讲得内容比较多，可以快速记录下来，语音转文字，再也不用担心漏掉哪个重点没有记录了。 "
            )
        )
        commentList.add(
            CommentBean(
                4,
                R.mipmap.ic_vip_avatar_4,
                "阿木",
                "文员",
                "软件非常好用，节约了我大量得工作时间和精力，节约了好多时间去整理打字，非常便捷。"
            )
        )
        commentList.add(
            CommentBean(
                5,
                R.mipmap.ic_vip_avatar_5,
                "星河",
                "文员",
                "手机上本来也有录音转文字的功能，但是感觉操作起来非常麻烦，不如这款app来的方便，只需要一键即可转换，非常满意！"
            )
        )


        // Passes this activity as the ItemCallback; its itemClick is empty.
        adapter = VipAdapter(this, vipList, this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        commentAdapter.setData(commentList)
        findViewById<RecyclerView>(R.id.commentRecycler).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.commentRecycler).adapter = commentAdapter

        // Both assignments run the setters to draw the initial pay and coupon marks. They must
        // come after the adapter is attached so the coupon price reaches the VIP13 row.
        paySelectType = ALI_PAY
        useCoupon = true

        // Started once per initView; the text keeps updating until the animator ends or onDestroy
        // cancels it.
        downCount()
        findViewById<ImageView>(R.id.barBack).setOnClickListener {
            backEvent()
        }
        findViewById<LinearLayout>(R.id.wx_pay).setOnClickListener {
            paySelectType = WX_PAY
        }
        findViewById<LinearLayout>(R.id.ali_pay).setOnClickListener {
            paySelectType = ALI_PAY
        }
        // Reads the "islogin" preference. A logged-in user who is not VIP starts a purchase, a VIP
        // user only gets a toast, and anyone else is sent to LoginActivity.
        findViewById<TextView>(R.id.payBtn).setOnClickListener {
            if (SPUtil.getInstance().getBoolean("islogin", false)) {
                if (!OtherUtils.isVip()) {
                    buyVip()
                } else {
                    ToastUtil.showCenterToast("您已是VIP")
                }
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
        findViewById<ImageView>(R.id.iv_card_select).setOnClickListener {
            useCoupon = !useCoupon
        }
    }

    /**
     * Shared by the back arrow and onBackPressed, so both show the same offer dialog before
     * leaving.
     */
    private fun backEvent() {
        // contains matches the whole channel string, so only a channel exactly equal to "_huawei"
        // skips the dialog.
        if (needSaleDialog && !notNeedBackDialogChannel.contains(BaseConstant.channel)) {
            // The first callback repeats the pay button's login and VIP checks. The second one
            // disables the dialog for later back presses.
            VipSaleDialog(this, {
                if (SPUtil.getInstance().getBoolean("islogin", false)) {
                    if (!OtherUtils.isVip()) {
                        buyVip()
                    } else {
                        ToastUtil.showCenterToast("您已是VIP")
                    }
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
            }, {
                needSaleDialog = false
            }).show()
        } else {
            finish()
        }
    }

    /**
     * Milliseconds left until the stored start time plus DOWN_COUNT, clamped at 0. For example, a
     * start of 1,000,000, a DOWN_COUNT of 3,600,000 and a current time of 1,600,000 give
     * 3,000,000.
     */
    private fun remainTime(): Long {
        val startTime = SPUtil.getInstance().getLong(VoiceConstants.DOWN_COUNT_START_TIME)
        val down_count = startTime + VoiceConstants.DOWN_COUNT - System.currentTimeMillis()
        return if (down_count < 0) 0 else down_count
    }

    /**
     * Narrows the Long from remainTime to Int because ValueAnimator.ofInt takes Int values.
     */
    private fun downCount() {
        val down_count = remainTime().toInt()
        if (down_count == 0) {
            findViewById<TextView>(R.id.tv_card_tip).text = "倒计时： 00:00:00"
        } else {
            // The duration equals the start value and the interpolator is linear, so the animated
            // value drops one unit per millisecond and always equals the milliseconds left. For
            // example, from 3,000,000 the value is 1,500,000 after 1,500 seconds.
            valueAnimator = ValueAnimator.ofInt(down_count, 0.toInt())
            valueAnimator?.duration = down_count.toLong()
            valueAnimator?.interpolator = LinearInterpolator()
            // animatedValue is cast to Int because the animator was built with ofInt; TimeUtils
            // formats it with the "HH:mm:ss" pattern.
            valueAnimator?.addUpdateListener { animator ->
                val time = animator?.animatedValue
                findViewById<TextView>(R.id.tv_card_tip).text =
                    "倒计时： ${TimeUtils.timeFormat("HH:mm:ss", time as Int)}"
            }
            valueAnimator?.start()
        }
    }

    private fun buyVip() {
        // Arms onResume: showDialog restarts at 0, so the next resume counts as 1 and triggers the
        // re-login.
        isPaying = true
        showDialog = 0
        // Falls back to an empty VipItemBean when no entry has its select flag set.
        var bean = VipItemBean()
        for (vip in vipList) {
            if (vip.select) {
                bean = vip
                break
            }
        }

        // Checks by package name that the chosen payment app is installed; if it is missing, a
        // toast is shown and the method returns before the loading dialog appears.
        val payType = if (paySelectType == ALI_PAY) {
            if (PackageUtils.isAppExist(
                    this,
                    "com.eg.android.AlipayGphone"
                )
            ) {
                "ALI"
            } else {
                ToastUtils.getInstance(this).showShortToast("支付宝未安装")
                return
            }
        } else {
            if (PackageUtils.isAppExist(this, "com.tencent.mm")) {
                "WX"
            } else {
                ToastUtils.getInstance(this).showShortToast("微信未安装")
                return
            }
        }
        // The loading dialog stays up until one of the login callbacks dismisses it.
        loadingDialog.show()
        loadingDialog.isVisibility()
        // Hands the chosen plan, the "ALI" or "WX" type and the web container layout to PayUtils.
        PayUtils.payByWXOrALI(
            this,
            findViewById<LinearLayout>(R.id.web),
            bean,
            payType
        )
    }

    override fun onResume() {
        super.onResume()
        // Only resumes after buyVip count; showDialog == 1 holds on the first such resume, because
        // both buyVip and this block reset it to 0.
        if (isPaying) {
            showDialog++
            LogUtils.e("showDialog-------->$showDialog")
            if (showDialog == 1) {
                // Timer runs the task on its own thread after 3000 ms, so login and otherLogin
                // switch to the UI thread with runOnUiThread before touching views.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        if (SPUtil.getInstance()
                                .getBoolean("isloginbythird")
                        ) {
                            otherLogin()
                        } else {
                            login()
                        }
                    }
                }, 3000)
                // The flags are cleared when the task is scheduled, not when it runs, so later
                // resumes do not schedule a second re-login.
                isPaying = false
                showDialog = 0
            }
        }

        //是vip就关闭
        if (SPUtil.getInstance().getBoolean("isvip")) {
            // Reads the stored "isvip" flag directly rather than OtherUtils.isVip, and runs on
            // every resume, not only after a payment.
            finish()
        }
    }

    /**
     * Re-runs the third-party login with the saved openId and login type to fetch the user record
     * after payment.
     */
    private fun otherLogin() {
        // TreeMap keeps the request parameters sorted by key.
        val map = TreeMap<String, String>()
        val openId = SPUtil.getInstance().getString(VoiceConstants.OPENID, "")
        map["openId"] = openId
        val loginType = SPUtil.getInstance().getString(VoiceConstants.LOGIN_TYPE, "")
        map["type"] = loginType
        HttpUtils.getData(map, "passport.loginThird", object : HttpUtils.RequestCallback {
            override fun onSuccess(response: String) {
                LogUtils.e("支付后--------->$response")
                // Tries UserBean first and DataBean second just to read msg; if both parses throw,
                // the dialog is dismissed with a failure toast and handling stops.
                var msg: String? = null
                try {
                    msg = GsonUtils.parseObject(response, UserBean::class.java).msg
                } catch (e: Exception) {
                    try {
                        msg = GsonUtils.parseObject(response, DataBean::class.java).msg
                    } catch (e: Exception) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("请求失败，请稍后重试")
                        }
                        return
                    }
                }

                try {
                    // Only an "OK" msg stores the raw response as "userbean" and keeps the
                    // third-party login flag set for the next re-login.
                    if (msg == "OK") {
                        SPUtil.getInstance().putString("userbean", response)
                        SPUtil.getInstance().putBoolean("isloginbythird", true)
                        runOnUiThread {
                            // Success is decided on the UI thread by OtherUtils.isVip after the
                            // new user record is saved; a VIP result also closes the screen.
                            if (OtherUtils.isVip()) {
                                loadingDialog.dismiss()
                                ToastUtil.showCenterToast("支付成功")
                                finish()
                            } else {
                                loadingDialog.dismiss()
                                ToastUtil.showCenterToast("支付失败")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while storing or posting the result gets the same failure
                    // toast as a network error.
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showCenterToast("请求失败，请稍后重试")
                    }
                }
            }

            // Network failures dismiss the loading dialog so the screen is usable again.
            override fun onFailure(msg: String?, e: Exception?) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("请求失败，请稍后重试")
                }
            }
        })
    }

    /**
     * Same flow as otherLogin, but it sends the saved mobile and password to
     * "passport.loginMobile" and leaves "isloginbythird" untouched.
     */
    private fun login() {
        val map = TreeMap<String, String>()
        val userName = SPUtil.getInstance().getString(VoiceConstants.USER_NAME)
        map["mobile"] = userName
        val pwd = SPUtil.getInstance().getString(VoiceConstants.USER_PWD)
        map["password"] = pwd
        HttpUtils.getData(map, "passport.loginMobile", object : HttpUtils.RequestCallback {
            override fun onSuccess(response: String) {
                LogUtils.e("支付后--------->$response")
                var msg: String? = null
                try {
                    // UserBean is tried first, with DataBean as the fallback format for reading
                    // msg.
                    msg = GsonUtils.parseObject(response, UserBean::class.java).msg
                } catch (e: Exception) {
                    try {
                        msg = GsonUtils.parseObject(response, DataBean::class.java).msg
                    } catch (e: Exception) {
                        runOnUiThread {
                            loadingDialog.dismiss()
                            ToastUtil.showCenterToast("请求失败，请稍后重试")
                        }
                        return
                    }
                }
                try {
                    if (msg == "OK") {
                        // Overwrites the stored user record that OtherUtils.isVip is checked
                        // against right after.
                        SPUtil.getInstance().putString("userbean", response)
                        runOnUiThread {
                            if (OtherUtils.isVip()) {
                                loadingDialog.dismiss()
                                ToastUtil.showCenterToast("支付成功")
                                finish()
                            } else {
                                loadingDialog.dismiss()
                                ToastUtil.showCenterToast("支付失败")
                            }
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        loadingDialog.dismiss()
                        ToastUtil.showCenterToast("请求失败，请稍后重试")
                    }
                }
            }

            override fun onFailure(msg: String?, e: Exception?) {
                runOnUiThread {
                    loadingDialog.dismiss()
                    ToastUtil.showCenterToast("请求失败，请稍后重试")
                }
            }
        })
    }


    /**
     * Plan item clicks cause no action in this activity.
     */
    override fun itemClick(position: Int) {
    }


    /**
     * Channels listed here skip the sale dialog in backEvent and leave immediately.
     */
    var notNeedBackDialogChannel = listOf("_huawei")
    /**
     * Routes the system back action through the offer-dialog logic instead of finishing directly.
     */
    override fun onBackPressed() {
        backEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its update listener does not keep setting text on a destroyed
        // activity.
        valueAnimator?.cancel()
    }

}
