/*
 * Login screen that takes a phone number and password, or hands off to QQ or WeChat authorization,
 * and lets the buttons start a login only once the agreement checkbox is ticked. Phone login
 * hashes the password with MD5 and posts it with the mobile number to "passport.loginMobile"
 * through HttpUtils. On an "OK" reply it writes the login flags, credentials and raw response into
 * SPUtil. onResume reads those flags back and replays the login with the stored hash, so a
 * remembered user is logged in again automatically. Third-party logins show the loading dialog and
 * wait: QQ results come back through onActivityResult, and WeChat completion arrives as a
 * broadcast that runs checkLogin, which reads "isloginbythird" from SPUtil.
 */
package com.galvania.tecordtotext.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.elmemex.base.WebViewActivity
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.bean.UserBean
import com.elmemex.base.util.DensityUtil
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.MD5Utlis
import com.elmemex.base.util.RegularUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.ToastUtil
import com.elmemex.base.util.toast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import com.galvania.tecordtotext.BaseUiListener
import com.galvania.tecordtotext.R
import com.galvania.tecordtotext.bean.DataBean
import com.galvania.tecordtotext.utils.HttpUtils
import java.util.TreeMap

/**
 * The activity is the TextWatcher for both input fields, so one afterTextChanged handles edits to
 * either of them.
 */
class LoginActivity : BaseActivity(), TextWatcher {
    private var agreeFlag = false // 是否同意用户协议
    private var otherLoginFlag = false // 是否使用第三方登录
    /**
     * Every toggle goes through here, so the field and the checkbox image stay in step.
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
        return R.layout.activity_login
    }

    /**
     * Assigned in initView; loginByQQ dereferences it with !!, so initView must run before any QQ
     * login.
     */
    private var mTencent: Tencent? = null //qq sdk 实例
    /**
     * Kept as a field because onActivityResult must hand the same listener to
     * Tencent.onActivityResultData; it stays null until loginByQQ runs.
     */
    private var mIUiListener: BaseUiListener? = null // qq sdk登陆回调
    private var api: IWXAPI? = null // 微信api 实例

    override fun initView() {
        mImmersionBar.statusBarColor("#FFE6FFF1").statusBarDarkFont(true).fitsSystemWindows(true).init()
        // The receiver is registered before any WeChat login can start, so the completion
        // broadcast cannot arrive unheard; onDestroy unregisters it.
        registerReceiver()
        regToWx()
        findViewById<EditText>(R.id.etUserName).addTextChangedListener(this)
        findViewById<EditText>(R.id.etUserPwd).addTextChangedListener(this)
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", applicationContext)
        findViewById<ImageView>(R.id.iv_agree).setOnClickListener { setAgreeFlag(!agreeFlag) }
        findViewById<TextView>(R.id.xieyi).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // The user agreement link passes 0 and the privacy link below passes 1; that value is
            // the only difference between the two click handlers.
            intent.putExtra("type_key", 0)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.yinsi).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type_key", 1)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            // Only this button checks agreeFlag; the automatic replay from onResume calls login
            // directly.
            if (agreeFlag) {
                login()
            } else {
                toast(this, "请勾选下方按钮")
            }
        }
        findViewById<TextView>(R.id.registeredBtn).setOnClickListener {
            val intent = Intent(this, RegisteredOrForgetActivity::class.java)
            intent.putExtra(RegisteredOrForgetActivity.TYPE_KEY, RegisteredOrForgetActivity.TYPE_REGISTERED)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.forgetBtn).setOnClickListener {
            val intent = Intent(this, RegisteredOrForgetActivity::class.java)
            intent.putExtra(RegisteredOrForgetActivity.TYPE_KEY, RegisteredOrForgetActivity.TYPE_FORGET)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.qqLoginBtn).setOnClickListener {
            if (agreeFlag) {
                // otherLoginFlag marks that a third-party login was started here, so checkLogin
                // ignores broadcasts that do not follow one.
                otherLoginFlag = true
                ForegroundObserver.isShowAd = false
                loginByQQ()
            } else {
                toast(this, "请勾选上方按钮")
            }
        }
        findViewById<TextView>(R.id.weChatLoginBtn).setOnClickListener {
            if (agreeFlag) {
                otherLoginFlag = true
                ForegroundObserver.isShowAd = false
                loginByWX()
            } else {
                toast(this, "请勾选上方按钮")
            }
        }
    }

    // 执行手机登陆操作
    private fun login(savedPwd: String? = null) {
        // A non-null savedPwd means the call came from onResume: the password field may be empty
        // and is not format-checked, and savedPwd is sent as is because it is already the stored
        // hash.
        if ((findViewById<EditText>(R.id.etUserName)).text.toString() != "" && (savedPwd != null || (findViewById<EditText>(R.id.etUserPwd)).text.toString() != "")) {
            if (RegularUtils.validatePhoneNumber((findViewById<EditText>(R.id.etUserName)).text.toString()) && (savedPwd != null || RegularUtils.isPassword((findViewById<EditText>(R.id.etUserPwd)).text.toString()))) {
                // TreeMap keeps the keys sorted, so "mobile" comes before "password" whenever the
                // map is iterated.
                val map = TreeMap<String, String>()
                map["mobile"] = (findViewById<EditText>(R.id.etUserName)).text.toString()
                map["password"] = savedPwd ?: MD5Utlis.md5((findViewById<EditText>(R.id.etUserPwd)).text.toString())
                loadingDialog.setTitleText("请稍后...")
                loadingDialog.show()
                // Every UI change in these callbacks is posted with runOnUiThread, so the code
                // does not assume they run on the main thread.
                HttpUtils.getData(map, "passport.loginMobile", object : HttpUtils.RequestCallback {
                    override fun onSuccess(response: String) {
                        LogUtils.e("手机登录------------>$response")
                        // If parsing fails, msg becomes "" and the else branch runs; if DataBean
                        // parsing then throws as well, the outer catch shows "登录失败".
                        val msg = try {
                            GsonUtils.parseObject(response, UserBean::class.java).msg
                        } catch (e: Exception) {
                            ""
                        }
                        try {
                            if (msg == "OK") {
                                // map["password"] holds the hash (or the replayed hash), so the
                                // next onResume sends exactly what the server accepted.
                                SPUtil.getInstance()
                                    .putBoolean("islogin", true)
                                    .putBoolean("isrememberuser", true)
                                    .putBoolean("isrememberpwd", true)
                                    .putString("username", (findViewById<EditText>(R.id.etUserName)).text.toString())
                                    .putString("userpwd", map["password"])
                                    .putString("userbean", response)
                                runOnUiThread {
                                    loadingDialog.dismiss()
                                    finish()
                                }
                            } else {
                                val tip = GsonUtils.parseObject(response, DataBean::class.java).msg
                                runOnUiThread {
                                    ToastUtil.showCenterToast(tip)
                                    loadingDialog.dismiss()
                                }
                                // A rejected login clears the remember flags, so onResume does not
                                // replay the same failing credentials.
                                SPUtil.getInstance()
                                    .putBoolean("islogin", false)
                                    .putBoolean("isrememberuser", false)
                                    .putBoolean("isrememberpwd", false)
                                    .putString("username", "")
                                    .putString("userpwd", "")
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                ToastUtil.showCenterToast("登录失败")
                                loadingDialog.dismiss()
                            }
                        }
                    }
                    // A connection failure leaves the saved flags untouched, so the next onResume
                    // tries the stored login again.
                    override fun onFailure(msg: String, e: Exception) {
                        runOnUiThread {
                            ToastUtil.showCenterToast("无法连接到服务器")
                            loadingDialog.dismiss()
                        }
                    }
                })
            } else {
                ToastUtil.showCenterToast("账号或密码格式错误")
            }
        } else {
            ToastUtil.showCenterToast("账号或密码为空")
        }

    }

    // 执行微信登录操作
    private fun loginByWX() {
        // The loading dialog is shown only once a request is actually sent; without WeChat
        // installed, the user just gets a toast.
        if (!api!!.isWXAppInstalled) {
            Toast.makeText(this, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show()
        } else {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // The state is a fixed string; nothing in this class checks it when the result comes
            // back.
            req.state = "wechat_sdk_demo_test"
            api?.sendReq(req)
            loadingDialog.show()
        }
    }

    // 执行QQ登录操作
    private fun loginByQQ() {
        // A fresh listener is made for each attempt and kept, so onActivityResult forwards to the
        // one tied to this login.
        mIUiListener = BaseUiListener(applicationContext)
        mTencent!!.login(this, "all", mIUiListener)
        loadingDialog.show()
    }

    // 检测键盘监听
    private fun setGlobalLayoutListener() {
        // Keyboard detection compares the full display height with the visible window frame.
        // Example: on a 2000 px display with a visible frame from top 0 to bottom 1200, heightDiff
        // is 800, which is more than 2000/5 = 400, so the keyboard counts as open.
        val listener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            var mScreenHeight = 0
            var mKeyboardHeight = 0

            override fun onGlobalLayout() {
                val r = Rect()
                //判断window大小改变
                window.decorView.getWindowVisibleDisplayFrame(r)
                // The display height is read once, on the first layout pass, and cached in the
                // listener.
                if (mScreenHeight <= 0) {
                    mScreenHeight =
                        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.height
                }
                val heightDiff = mScreenHeight - r.bottom + r.top
                if (Math.abs(heightDiff) > mScreenHeight / 5) {
                    // The bottom bar gets a bottom margin equal to the keyboard height, which
                    // lifts it above the keyboard, and the other-login row is hidden.
                    mKeyboardHeight = heightDiff
                    // 设置底部栏的 params
                    val params =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dipTopxAsInt(54f))
                    params.setMargins(0, 0, 0, mKeyboardHeight)
                    invisible(findViewById<LinearLayout>(R.id.otherLogin))
                    findViewById<LinearLayout>(R.id.bottomView).layoutParams = params
                } else {
                    // 设置底部栏的 params
                    val params =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dipTopxAsInt(54f))
                    // With the keyboard closed, the margin returns to 16dp and the other-login row
                    // is shown again.
                    params.setMargins(0, 0, 0, DensityUtil.dipTopxAsInt(16f))
                    findViewById<LinearLayout>(R.id.bottomView).layoutParams = params
                    visible(findViewById<LinearLayout>(R.id.otherLogin))
                }
            }
        }
        findViewById<LinearLayout>(R.id.rootView).viewTreeObserver
            .addOnGlobalLayoutListener(listener)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the screen. The username is prefilled, but the password
        // field stays empty because the replay sends the stored hash instead.
        if (SPUtil.getInstance().getBoolean("isrememberuser", false)) {
            findViewById<EditText>(R.id.etUserName).setText(SPUtil.getInstance().getString("username"))
            if (SPUtil.getInstance().getBoolean("isrememberpwd", false)) {
                login(SPUtil.getInstance().getString("userpwd"))
            }
        }
    }

    private var wxLoginBroadcast: WxLoginBroadcast? = null
    /**
     * Inner class, so onReceive can call this activity's checkLogin.
     */
    inner class WxLoginBroadcast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.galvania.tecordtotext.WxLoginBroadcast") {
                checkLogin()
            }
        }
    }

    private fun registerReceiver() {
        // One receiver object is reused, so onDestroy unregisters the same instance that was
        // registered.
        if (wxLoginBroadcast == null) {
            wxLoginBroadcast = WxLoginBroadcast()
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.galvania.tecordtotext.WxLoginBroadcast")
        registerReceiver(wxLoginBroadcast, intentFilter)
    }

    override fun onDestroy() {
        wxLoginBroadcast?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    // 登录完成后 检查是否登录成功
    private fun checkLogin() {
        // The flag is cleared first, so a repeated broadcast does nothing. The dialog is dismissed
        // whatever the result; if "isloginbythird" is false, the screen stays open with no
        // message.
        if (otherLoginFlag) {
            otherLoginFlag = false
            LogUtils.e("第三方登录返回时情况------------->" + SPUtil.getInstance().getBoolean("isloginbythird", false))
            runOnUiThread {
                loadingDialog.dismiss()
            }
            if (SPUtil.getInstance().getBoolean("isloginbythird", false)) {
                // A third-party login stores an empty username; the remember flags are not changed
                // here.
                SPUtil.getInstance().putBoolean("islogin", true)
                SPUtil.getInstance().putString("username", "")
                runOnUiThread {
                    ToastUtil.showCenterToast("登录成功")
                    finish()
                }
                LogUtils.e("------------------------------------------------------------第三方登录成功--------------------------------------------------------")
            }
        }
    }

    private fun regToWx() {
        // Runs from initView, before loginByWX can query isWXAppInstalled on api.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        api?.registerApp("YOUR_WECHAT_APP_ID")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // QQ 登录的请求码
        if (requestCode == 11101) {
            // The result goes to the listener created in loginByQQ; super is still called for
            // every request code.
            Tencent.onActivityResultData(requestCode, resultCode, data, mIUiListener)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun afterTextChanged(s: Editable?) {
        // This only changes how the button looks when both fields have text; the click handler
        // still runs the full checks in login.
        if ((findViewById<EditText>(R.id.etUserName)).text.length > 0 && (findViewById<EditText>(R.id.etUserPwd)).text.length > 0) {
            findViewById<TextView>(R.id.loginBtn).setBackgroundResource(R.drawable.shape_login_page_btn_bg)
        } else {
            findViewById<TextView>(R.id.loginBtn).setBackgroundResource(R.drawable.shape_login_page_btn_bg_n)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
