/*
 * Drives a phone-number sign-up or password-reset screen, chosen by the intent's type extra, over
 * three shared text fields. The code button validates the number, starts a 30-second countdown and
 * requests a code. The main button checks the agreement box when it is visible, then runs
 * checkCode, whose server confirmation leads to registerByPhone or findPwd depending on type. Each
 * request shows loadingDialog, sends a sorted map through HttpUtils.getData, and posts toasts and
 * dialog dismissal through runOnUiThread. A successful finish stores the number and an MD5 of the
 * password in SPUtil and closes the activity, while a layout listener keeps the main button above
 * the keyboard.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmemex.base.BaseApplication
import com.elmemex.base.WebViewActivity
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.DensityUtil
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.PackageUtils
import com.elmemex.base.util.RegularUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.toast
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.DataBean
import com.galvania.tecordtotext.utils.HttpUtils
import java.util.TreeMap
import kotlin.math.abs

/**
 * 用户注册 / 忘记密码
 */
class RegisteredOrForgetActivity : BaseActivity(), TextWatcher {
    /**
     * Holds the mode read in initView. Only equality with TYPE_REGISTERED is tested, so any other
     * value, including a missing extra, behaves as password reset.
     */
    var type = ""
    /**
     * Agreement checkbox state. It starts unchecked and is only consulted while bottomView is
     * visible, which happens in registration mode.
     */
    private var agreeFlag = false
    /**
     * Keeps the field and the checkbox image in step. Change agreement through here so the icon
     * matches what the register button checks.
     */
    private fun setAgreeFlag(agreeFlag: Boolean) {
        this.agreeFlag = agreeFlag
        if (agreeFlag) {
            findViewById<ImageView>(R.id.iv_agree).setImageResource(R.drawable.ic_select_y)
        } else {
            findViewById<ImageView>(R.id.iv_agree).setImageResource(R.drawable.ic_select_n)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_registered_or_forget
    }

    override fun initView() {
        mImmersionBar
            .statusBarColor("#FFE6FFF1")
            .statusBarDarkFont(true)
            .fitsSystemWindows(true)
            .init()
        // getStringExtra gives null when the extra is absent, and toString on that null yields the
        // text "null". So type is never null, and a missing extra falls to the reset branch.
        type = intent.getStringExtra(TYPE_KEY).toString()
        if (type == TYPE_REGISTERED) {
            findViewById<TextView>(R.id.title_text).setText("用户注册")
            findViewById<EditText>(R.id.etUserName).setHint("手机号")
            findViewById<EditText>(R.id.etUserCode).setHint("验证码")
            findViewById<EditText>(R.id.etUserPwd).setHint("密码")
            findViewById<TextView>(R.id.registerBtn).setText("立即注册")
            visible(findViewById<LinearLayout>(R.id.bottomView))
        } else {
            findViewById<TextView>(R.id.title_text).setText("忘记密码")
            findViewById<EditText>(R.id.etUserName).setHint("手机号")
            findViewById<EditText>(R.id.etUserCode).setHint("验证码")
            findViewById<EditText>(R.id.etUserPwd).setHint("设置新密码")
            findViewById<TextView>(R.id.registerBtn).setText("设置新密码")
            // Invisible rather than gone keeps the layout space. It also makes the click handler
            // skip the agreement check, because that handler compares visibility with VISIBLE.
            invisible(findViewById<LinearLayout>(R.id.bottomView))
        }
        // One watcher serves all three fields, and afterTextChanged rechecks every field, not just
        // the one edited.
        findViewById<EditText>(R.id.etUserName).addTextChangedListener(this)
        findViewById<EditText>(R.id.etUserCode).addTextChangedListener(this)
        findViewById<EditText>(R.id.etUserPwd).addTextChangedListener(this)
        findViewById<ImageView>(R.id.barBack).setOnClickListener(View.OnClickListener { finish() })
        findViewById<TextView>(R.id.registerBtn).setOnClickListener {
            // The agreement gate is keyed on bottomView visibility, not on type, so it depends on
            // the visibility set in the two branches above.
            if (findViewById<LinearLayout>(R.id.bottomView).visibility == View.VISIBLE && !agreeFlag) {
                toast("请勾选下方按钮")
            } else {
                checkCode()
            }
        }
        findViewById<ImageView>(R.id.iv_agree).setOnClickListener { setAgreeFlag(!agreeFlag) }
        findViewById<TextView>(R.id.xieyi).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type_key", 0)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.yinsi).setOnClickListener {
            val intent =
                Intent(this, WebViewActivity::class.java)
            intent.putExtra("type_key", 1)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.codeBtn).setOnClickListener {
            if (RegularUtils.validatePhoneNumber(findViewById<EditText>(R.id.etUserName).text.toString())) {
                // 30000 ms with a 990 ms interval: the first tick shows about 29 (29990 / 1000 by
                // integer division), and the label counts down until onFinish makes the button
                // clickable again. The countdown starts before the request is sent, whatever the
                // request's result.
                val timeCount = TimeCount(30000, 990)
                timeCount.start()
                getRegisterCode()
            } else {
                ToastUtil.showToast("手机号码格式有误")
            }
        }
        setGlobalLayoutListener()
    }

    //键盘监听
    private fun setGlobalLayoutListener() {
        // The listener fires on every layout pass and rebuilds the button's layout params each
        // time. Its two fields persist across passes.
        val onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            private var mScreenHeight = 0

            // 用于保存键盘高度
            private var mKeyboardHeight = 0
            override fun onGlobalLayout() {

                // 计算屏幕可视区域
                val rect = Rect()
                window.decorView
                    .getWindowVisibleDisplayFrame(rect)
                // Screen height is read once, on the first pass, and cached. A value of zero or
                // less means it has not been measured yet.
                if (mScreenHeight <= 0) {
                    //得到屏幕高度
                    val wm =
                        getSystemService(WINDOW_SERVICE) as WindowManager
                    mScreenHeight = wm.defaultDisplay.height
                }
                // 计算键盘高度
                val heightDiff = mScreenHeight - rect.bottom + rect.top
                // Anything above a fifth of the screen counts as a keyboard. With 2400 px the
                // threshold is 480, so 900 means open and 80 means closed.
                if (abs(heightDiff) > mScreenHeight / 5) { // 打开
                    mKeyboardHeight = heightDiff
                    val relativeLayoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        DensityUtil.dipTopxAsInt(54f)
                    )
                    // A bottom margin equal to the keyboard height lifts the bottom-aligned button
                    // to sit just above the keyboard, with 24 dp side margins.
                    relativeLayoutParams.setMargins(
                        DensityUtil.dipTopxAsInt(24f),
                        0,
                        DensityUtil.dipTopxAsInt(24f),
                        mKeyboardHeight
                    )
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    findViewById<TextView>(R.id.registerBtn).layoutParams = relativeLayoutParams
                } else { // 关闭
                    val relativeLayoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        DensityUtil.dipTopxAsInt(54f)
                    )
                    // The closed state restores a fixed 50 dp bottom margin, with the same 54 dp
                    // height and 24 dp sides.
                    relativeLayoutParams.setMargins(
                        DensityUtil.dipTopxAsInt(24f),
                        0,
                        DensityUtil.dipTopxAsInt(24f),
                        DensityUtil.dipTopxAsInt(50f)
                    )
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    findViewById<TextView>(R.id.registerBtn).layoutParams = relativeLayoutParams
                }
            }
        }
        // The listener is registered on the root layout and is not removed anywhere in this class.
        findViewById<RelativeLayout>(R.id.rootView).viewTreeObserver
            .addOnGlobalLayoutListener(onGlobalLayoutListener)
    }

    //校验手机号码 并获取验证码
    private fun getRegisterCode() {
        if (!RegularUtils.validatePhoneNumber(findViewById<EditText>(R.id.etUserName).text.toString())) {
            ToastUtil.showToast("手机号或密码格式错误")
        } else {
            //显示正在获取验证码的弹窗
            loadingDialog.setTitleText("正在获取验证码")
                .show()
            // TreeMap keeps keys sorted, so the request map iterates as mobile then package,
            // whatever the insertion order.
            val data: MutableMap<String, String> =
                TreeMap()
            data["mobile"] = findViewById<EditText>(R.id.etUserName).text.toString()
            data["package"] = BaseApplication.application.packageName
            HttpUtils.getData(data, "passport.regcode", object : HttpUtils.RequestCallback {
                override fun onSuccess(response: String) {
                    LogUtils.e("获取验证码---------->$response")
                    var str: String
                    // The server's "OK" becomes a fixed success message, any other msg is shown as
                    // is, and a parse exception becomes a fixed failure message.
                    str = try {
                        if (GsonUtils.parseObject(
                                response,
                                DataBean::class.java
                            ).msg == "OK"
                        ) {
                            "获取验证码成功"
                        } else {
                            GsonUtils.parseObject(response, DataBean::class.java).msg
                        }
                    } catch (e: Exception) {
                        "获取验证码失败"
                    }
                    // The toast and the dismissal are both inside this check, so they happen only
                    // when str is non-empty.
                    if (!TextUtils.isEmpty(str)) {
                        this@RegisteredOrForgetActivity.runOnUiThread {
                            ToastUtil.showToast(str)
                            loadingDialog.dismiss()
                        }
                    }
                }

                // A network failure dismisses the dialog and shows a fixed connection message. The
                // msg and e arguments are not used.
                override fun onFailure(msg: String, e: Exception) {
                    this@RegisteredOrForgetActivity.runOnUiThread {
                        ToastUtil.showToast("无法连接到服务器")
                        loadingDialog.dismiss()
                    }
                }
            })
        }
    }

    /**
     * 校验验证码
     */
    private fun checkCode() {
        val code: String = findViewById<EditText>(R.id.etUserCode).text.toString()
        // Codes shorter than five characters are rejected locally: "1234" fails here, while
        // "12345" goes on to the format checks.
        if (TextUtils.isEmpty(code) || code.length < 5) {
            ToastUtil.showToast("验证码错误")
        } else {
            // Both the number and the password format must pass before the code is sent, so a bad
            // password is reported before any network call.
            if (!RegularUtils.validatePhoneNumber(findViewById<EditText>(R.id.etUserName).text.toString()) || !RegularUtils.isPassword(
                    findViewById<EditText>(
                        R.id.etUserPwd
                    ).text.toString()
                )
            ) {
                ToastUtil.showToast("手机号或密码格式错误")
            } else {
                val data: MutableMap<String, String> =
                    TreeMap()
                data["mobile"] = findViewById<EditText>(R.id.etUserName).text.toString()
                // The code is sent under the key "key" to checkcode, but under "code" to the
                // register and reset requests.
                data["key"] = code
                loadingDialog.setTitleText("正在验证...")
                    .show()
                HttpUtils.getData(data, "passport.checkcode", object : HttpUtils.RequestCallback {
                    override fun onSuccess(response: String) {
                        LogUtils.e("校验验证码---------->", response)
                        try {
                            if (GsonUtils.parseObject(
                                    response,
                                    DataBean::class.java
                                ).msg == "OK"
                            ) {
                                // The dialog is dismissed first because registerByPhone and
                                // findPwd each show loadingDialog again with their own title.
                                this@RegisteredOrForgetActivity.runOnUiThread {
                                    loadingDialog.dismiss()
                                    // The branch is chosen by type, so only the registered mode
                                    // creates an account; every other value resets the password.
                                    if (type == TYPE_REGISTERED) {
                                        //验证码通过 => 注册
                                        registerByPhone()
                                    } else {
                                        //重置密码 => 重置
                                        findPwd()
                                    }
                                }
                            } else {
                                // On a non-OK reply, the response is parsed a second time to show
                                // the server's msg as the toast.
                                this@RegisteredOrForgetActivity.runOnUiThread {
                                    ToastUtil.showToast(
                                        GsonUtils.parseObject(
                                            response,
                                            DataBean::class.java
                                        ).msg
                                    )
                                    loadingDialog.dismiss()
                                }
                            }
                        } catch (e: Exception) {
                            // A parse exception of the reply shows a fixed failure toast and
                            // dismisses the dialog; no follow-up request is made.
                            this@RegisteredOrForgetActivity.runOnUiThread {
                                ToastUtil.showToast("校验验证码失败")
                                loadingDialog.dismiss()
                            }
                        }
                    }

                    override fun onFailure(msg: String, e: Exception) {
                        this@RegisteredOrForgetActivity.runOnUiThread {
                            ToastUtil.showToast("无法连接到服务器")
                            loadingDialog.dismiss()
                        }
                    }
                })
            }
        }
    }

    //注册账号
    private fun registerByPhone() {
        // The fields are read afresh after the checkcode round-trip, and the same format checks
        // are applied to their current text.
        if (!RegularUtils.validatePhoneNumber(findViewById<EditText>(R.id.etUserName).text.toString()) || !RegularUtils.isPassword(
                findViewById<EditText>(
                    R.id.etUserPwd
                ).text.toString()
            )
        ) {
            ToastUtil.showToast("手机号或密码格式错误")
        } else {
            val data: MutableMap<String, String> =
                TreeMap()
            data["mobile"] = findViewById<EditText>(R.id.etUserName).text.toString()
            data["code"] = findViewById<EditText>(R.id.etUserCode).text.toString()
            data["package"] = BaseApplication.application.packageName
            // The password goes into the map as typed, while findPwd sends its MD5 digest instead.
            data["password"] = findViewById<EditText>(R.id.etUserPwd).text.toString()
            // platform is read through PackageUtils.getAppMetaData with the key CHANNEL.
            data["platform"] = PackageUtils.getAppMetaData(BaseApplication.application, "CHANNEL")
            loadingDialog.setTitleText("注册账号中...")
                .show()
            HttpUtils.getData(data, "passport.registerByMobile", object : HttpUtils.RequestCallback {
                override fun onSuccess(response: String) {
                    Log.e("注册账号----------->", response)
                    try {
                        if (GsonUtils.parseObject(
                                response,
                                DataBean::class.java
                            ).msg == "OK"
                        ) {
                            // Finishing is posted to the UI thread, while the preference writes
                            // below run at once on the callback's thread.
                            this@RegisteredOrForgetActivity.runOnUiThread {
                                ToastUtil.showCenterToast("注册成功")
                                loadingDialog.dismiss()
                                finish()
                            }
                            // Stores the number and the MD5 of the password under the same keys
                            // findPwd writes, with both remember flags set to true.
                            SPUtil.getInstance()
                                .putBoolean("isrememberpwd", true)
                                .putString(
                                    "username",
                                    findViewById<EditText>(R.id.etUserName).text.toString()
                                )
                                .putString(
                                    "userpwd",
                                    MD5Utlis.md5(findViewById<EditText>(R.id.etUserPwd).text.toString())
                                )
                                .putBoolean("isrememberuser", true)
                        } else {
                            this@RegisteredOrForgetActivity.runOnUiThread {
                                ToastUtil.showToast(
                                    GsonUtils.parseObject(
                                        response,
                                        DataBean::class.java
                                    ).msg
                                )
                                loadingDialog.dismiss()
                            }
                        }
                    } catch (e: Exception) {
                        // A parse exception of the reply shows a fixed failure toast and dismisses
                        // the dialog without storing anything.
                        this@RegisteredOrForgetActivity.runOnUiThread {
                            ToastUtil.showToast("注册失败")
                            loadingDialog.dismiss()
                        }
                    }
                }

                override fun onFailure(msg: String, e: Exception) {
                    this@RegisteredOrForgetActivity.runOnUiThread {
                        ToastUtil.showToast("无法连接到服务器")
                        loadingDialog.dismiss()
                    }
                }
            })
        }
    }

    //忘记密码
    private fun findPwd() {
        // The method proceeds when either the number or the password passes its check. The error
        // toast below appears only when both fail.
        if (RegularUtils.validatePhoneNumber(findViewById<EditText>(R.id.etUserName).text.toString()) || RegularUtils.isPassword(
                findViewById<EditText>(
                    R.id.etUserPwd
                ).text.toString()
            )
        ) {
            val data: MutableMap<String, String> =
                TreeMap()
            data["mobile"] = findViewById<EditText>(R.id.etUserName).text.toString()
            data["code"] = findViewById<EditText>(R.id.etUserCode).text.toString()
            var temPwd = findViewById<EditText>(R.id.etUserPwd).text.toString()
            // Only the MD5 digest is sent and kept. temPwd is captured by the callback and written
            // to SPUtil unchanged.
            temPwd = MD5Utlis.md5(temPwd)
            data["password"] = temPwd
            loadingDialog.setTitleText("修改密码中...")
                .show()
            HttpUtils.getData(data, "passport.setPassByFind", object : HttpUtils.RequestCallback {
                override fun onSuccess(response: String) {
                    try {
                        val str = GsonUtils.parseObject(
                            response,
                            DataBean::class.java
                        ).msg
                        Log.e("重置密码", "$response          str=$str")
                        if (str == "OK") {
                            // Preferences are written on the callback's thread before finish is
                            // posted to the UI thread.
                            SPUtil.getInstance().putString(
                                "username",
                                findViewById<EditText>(R.id.etUserName).text.toString()
                            )
                            SPUtil.getInstance().putString(
                                "userpwd",
                                temPwd
                            )
                            SPUtil.getInstance().putBoolean("isrememberuser", true)
                            this@RegisteredOrForgetActivity.runOnUiThread {
                                ToastUtil.showToast("修改成功")
                                loadingDialog.dismiss()
                                finish()
                            }
                        } else {
                            ToastUtil.showToast(
                                GsonUtils.parseObject(
                                    response,
                                    DataBean::class.java
                                ).msg
                            )
                        }
                    } catch (e: Exception) {
                        this@RegisteredOrForgetActivity.runOnUiThread { ToastUtil.showToast("修改失败") }
                    }
                    // This is posted after every onSuccess outcome, so the loading state is
                    // cleared whether the reset succeeded, the server refused, or parsing failed.
                    this@RegisteredOrForgetActivity.runOnUiThread { dismissLoading() }
                }

                override fun onFailure(msg: String, e: Exception) {
                    this@RegisteredOrForgetActivity.runOnUiThread {
                        ToastUtil.showToast("无法连接到服务器")
                        loadingDialog.dismiss()
                    }
                }
            })
        } else {
            ToastUtil.showToast("手机号或密码格式错误")
        }
    }

    /**
     * Each tick disables the code button and shows the seconds left, and onFinish re-enables it.
     * Both look the button up with findViewById on every call.
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() { //计时完毕时触发
            // The view is null-checked before use, so a missing view makes onFinish do nothing.
            if (findViewById<TextView>(R.id.codeBtn) != null) {
                findViewById<TextView>(R.id.codeBtn).setText("重新获取")
                findViewById<TextView>(R.id.codeBtn).isClickable = true
                findViewById<TextView>(R.id.codeBtn).setTextColor(Color.parseColor("#FF19AC59"))
            }
        }

        /**
         * Each tick sets the button unclickable again, so it stays disabled for the whole
         * countdown even if something else re-enables it.
         */
        override fun onTick(millisUntilFinished: Long) { //计时过程显示
            if (findViewById<TextView>(R.id.codeBtn) != null) {
                findViewById<TextView>(R.id.codeBtn).isClickable = false
                findViewById<TextView>(R.id.codeBtn).text =
                    String.format("重新获取(%d)", millisUntilFinished / 1000)
                findViewById<TextView>(R.id.codeBtn).setTextColor(Color.parseColor("#FF9D9D9D"))
            }
        }
    }

    /**
     * initView reads TYPE_KEY and compares its value only with TYPE_REGISTERED. TYPE_FORGET is
     * never compared, because any other value selects reset.
     */
    companion object {
        val TYPE_KEY = "type"
        val TYPE_REGISTERED = "registered"
        val TYPE_FORGET = "forget"
    }

    /**
     * Both methods are required by TextWatcher; only afterTextChanged does any work.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Switches the main button's background between two drawables: the first when all three fields
     * are non-empty, the other otherwise. Only the appearance changes; the click handler runs
     * either way.
     */
    override fun afterTextChanged(s: Editable?) {
        if (
            findViewById<EditText>(R.id.etUserName).text.length > 0 &&
            findViewById<EditText>(R.id.etUserCode).text.length > 0 &&
            findViewById<EditText>(R.id.etUserPwd).text.length > 0
        ) {
            findViewById<TextView>(R.id.registerBtn)
                .setBackgroundResource(R.drawable.shape_login_page_btn_bg)
        } else {
            findViewById<TextView>(R.id.registerBtn)
                .setBackgroundResource(R.drawable.shape_login_page_btn_bg_n)
        }
    }
}
