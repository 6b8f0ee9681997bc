/*
 * Runs account flows end to end under Robolectric on a 360×780 dp screen: registration, phone
 * login, third-party login without the apps installed, password reset, log out, account deletion,
 * the about, web and feedback pages, and the home exit dialog and start-ad logic. HTTP requests
 * follow the http.proxyPort system property. offline() points that property at a closed port, and
 * ServerStandIn.start() makes the server reachable again. Verification codes are read from
 * System.out, which setUp tees into a buffer. State passes between screens through SPUtil flags
 * and the userbean JSON, and the register and login helpers drive activities in the order a user
 * would.
 */
package com.galvania.tecordtotext.jobs;

import static org.junit.Assert.*;
import static com.galvania.tecordtotext.jobs.HomeJobsTest.idle;
import static com.galvania.tecordtotext.jobs.HomeJobsTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.elmemex.base.BaseApplication;
import com.elmemex.base.WebViewActivity;
import com.elmemex.base.baseclass.ForegroundObserver;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.VoiceConstants;
import com.galvania.tecordtotext.standin.ServerStandIn;
import com.galvania.tecordtotext.ui.activity.*;
import com.galvania.tecordtotext.ui.fragment.UserFragment;
import com.galvania.tecordtotext.utils.OtherUtils;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, register, reset, log out, delete account, about, web pages, feedback, exit dialog (J40–J45, J48–J52). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class AccountJobsTest {
    /**
     * A copy of everything printed to System.out during a test. code() searches it and resets it
     * once a code is found; the writer and code() both synchronize on it.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The original System.out, restored in tearDown.
     */
    static PrintStream realOut;

    @Before
    public void setUp() throws Exception {
        TestDevice.setUp();
        // Frame callbacks are paused, so screens advance through idle() calls in the helpers.
        ShadowChoreographer.setPaused(true);
        console.reset();
        realOut = System.out;
        // Each byte goes to the real output and to the buffer. Autoflush and UTF-8 keep the
        // console lines decodable when code() reads them back as UTF-8.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                realOut.write(b);
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        // Restoring System.out and the server keeps a test that went offline from breaking the
        // next one.
        System.setOut(realOut);
        ServerStandIn.start();
    }

    /**
     * An 11-digit number: 139 followed by 8 digits in 10 000 000–99 999 998, random so that each
     * test registers a fresh user.
     */
    static String phone() { return "139" + (10000000 + new Random().nextInt(89999999)); }

    static void click(Activity a, int id) { click(a.findViewById(id)); }

    static void click(View v) {
        // performClick must find a click handler; idle() then runs the pending main-looper work so
        // the click's effects are visible.
        assertTrue(v.performClick());
        idle();
    }

    /**
     * Sets the text directly, with no key or click events.
     */
    static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /** Runs the action and waits for a new toast with this text. */
    static void toast(String expected, Runnable action) throws InterruptedException {
        // Counts toasts before the action, then waits for a new one whose text matches the latest
        // toast. An earlier toast with the same text does not satisfy the wait.
        List<?> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int before = shown.size();
        action.run();
        until(() -> shown.size() > before && expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next verification code the server stand-in sends to this number (printed on its console). */
    static String code(String mobile) throws InterruptedException {
        // A one-slot array lets the lambda hand the match back.
        String[] found = {null};
        until(() -> {
            synchronized (console) {
                // Searches the whole buffer, decoded as UTF-8, for the server's code line for this
                // number. Resetting after a match means the next call waits for a fresh code.
                Matcher m = java.util.regex.Pattern.compile("\\[短信\\] " + mobile + " 验证码 (\\d+)").matcher(new String(console.toByteArray(), StandardCharsets.UTF_8));
                if (m.find()) {
                    found[0] = m.group(1);
                    console.reset();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Binds a free port and closes it at once, then points http.proxyPort at it, so requests fail
     * to connect until ServerStandIn.start() runs.
     */
    static void offline() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
        // Takes the next activity the source started, checks its class, and builds that activity
        // with the same intent through setup().
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    static String sp(String key) { return SPUtil.getInstance().getString(key); }

    static boolean flag(String key) { return SPUtil.getInstance().getBoolean(key); }

    /** 注册账号 from the login page, with the code from the console; back on the login page, which then signs in by itself. */
    static ActivityController<LoginActivity> register(String mobile, String pwd) throws Exception {
        // The order matters. The login page is paused and stopped before the register screen is
        // built. After registration the register screen is destroyed, and the login page is
        // restarted and resumed so it shows the remembered number.
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        click(lc.get(), R.id.registeredBtn);
        lc.pause().stop();
        ActivityController<RegisteredOrForgetActivity> rc = next(lc.get(), RegisteredOrForgetActivity.class);
        RegisteredOrForgetActivity r = rc.get();
        type(r, R.id.etUserName, mobile);
        click(r, R.id.codeBtn);
        // Once a code has been requested, the code button shows a countdown.
        assertTrue(text(r, R.id.codeBtn).startsWith("重新获取("));
        type(r, R.id.etUserCode, code(mobile));
        type(r, R.id.etUserPwd, pwd);
        click(r, R.id.iv_agree);
        toast("注册成功", () -> click(r, R.id.registerBtn));
        // Waits until the register screen finishes and the remember-user flag is saved.
        until(() -> r.isFinishing() && flag("isrememberuser"));
        rc.pause().stop().destroy();
        lc.restart().resume();
        return lc;
    }

    /** A new user, signed in through the app. */
    static void login(String mobile, String pwd) throws Exception {
        ActivityController<LoginActivity> lc = register(mobile, pwd);
        // The resumed login page signs in by itself; it finishes once islogin is set.
        until(lc.get()::isFinishing);
        lc.pause().stop().destroy();
        assertTrue(flag("islogin"));
    }

    @Test
    public void registerThenTheLoginPageSignsInWithTheRememberedPassword() throws Exception {
        String m = phone();
        LoginActivity l = register(m, "abc123").get();
        assertEquals(m, text(l, R.id.etUserName));
        until(l::isFinishing);
        assertTrue(flag("islogin") && flag("isrememberuser") && flag("isrememberpwd"));
        // The stored password is the MD5 of the plain one, not the plain text.
        assertEquals(MD5Utlis.md5("abc123"), sp("userpwd"));
        assertTrue(sp("userbean"), sp("userbean").contains("\"mobile\":\"" + m + "\""));
        assertFalse(OtherUtils.isVip());

        Intent i = new Intent(RuntimeEnvironment.getApplication(), RegisteredOrForgetActivity.class).putExtra("type", "registered");
        // A fresh register screen: each validation toast below comes from a single button press,
        // in this order.
        RegisteredOrForgetActivity r = Robolectric.buildActivity(RegisteredOrForgetActivity.class, i).setup().get();
        type(r, R.id.etUserName, "1234567");
        toast("手机号码格式有误", () -> click(r, R.id.codeBtn));
        toast("请勾选下方按钮", () -> click(r, R.id.registerBtn));
        click(r, R.id.iv_agree);
        type(r, R.id.etUserCode, "1234");
        toast("验证码错误", () -> click(r, R.id.registerBtn));
        type(r, R.id.etUserCode, "12345");
        toast("手机号或密码格式错误", () -> click(r, R.id.registerBtn));
        type(r, R.id.etUserName, m);
        type(r, R.id.etUserPwd, "ab");
        toast("手机号或密码格式错误", () -> click(r, R.id.registerBtn));
        type(r, R.id.etUserPwd, "abc123");
        toast("验证码错误", () -> click(r, R.id.registerBtn));
        // Going offline makes both the register request and the code request fail until the server
        // is started again.
        offline();
        toast("无法连接到服务器", () -> click(r, R.id.registerBtn));
        toast("无法连接到服务器", () -> click(r, R.id.codeBtn));
        ServerStandIn.start();
        toast("获取验证码成功", () -> click(r, R.id.codeBtn));
        type(r, R.id.etUserCode, code(m));
        // A valid code for a number that is already registered is refused, and the screen stays
        // open.
        toast("该手机号已注册", () -> click(r, R.id.registerBtn));
        assertFalse(r.isFinishing());
    }

    @Test
    public void phoneLoginChecksFormatAndShowsServerRefusals() throws Exception {
        String m = phone();
        login(m, "abc123");
        // Clearing the stored user means the new login page does not sign in by itself, as the
        // islogin check after the failed attempts requires.
        OtherUtils.cleanDate();
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity l = lc.get();
        toast("请勾选下方按钮", () -> click(l, R.id.loginBtn));
        click(l, R.id.iv_agree);
        toast("账号或密码为空", () -> click(l, R.id.loginBtn));
        type(l, R.id.etUserName, "1380013");
        type(l, R.id.etUserPwd, "abc123");
        toast("账号或密码格式错误", () -> click(l, R.id.loginBtn));
        type(l, R.id.etUserName, m);
        type(l, R.id.etUserPwd, "wrong123");
        toast("密码错误", () -> click(l, R.id.loginBtn));
        // A wrong password saves neither the login flag nor the remember flag.
        assertFalse(flag("islogin") || flag("isrememberuser"));
        type(l, R.id.etUserName, phone());
        toast("该用户不存在", () -> click(l, R.id.loginBtn));
        offline();
        type(l, R.id.etUserName, m);
        type(l, R.id.etUserPwd, "abc123");
        toast("无法连接到服务器", () -> click(l, R.id.loginBtn));
        ServerStandIn.start();
        click(l, R.id.loginBtn);
        until(l::isFinishing);
        assertTrue(flag("islogin") && flag("isrememberuser") && flag("isrememberpwd"));
        assertEquals(MD5Utlis.md5("abc123"), sp("userpwd"));

        // Clearing only islogin keeps the remembered user and password. A new login page fills in
        // the number, leaves the password box empty and signs in by itself.
        SPUtil.getInstance().putBoolean("islogin", false);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(m, text(again, R.id.etUserName));
        assertEquals("", text(again, R.id.etUserPwd));
        until(again::isFinishing);
        assertTrue(flag("islogin"));
    }

    @Test
    public void weChatAndQqLoginReportTheAppsMissing() throws Exception {
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the agreement unticked, both third-party buttons give the same refusal, and
        // isShowAd stays true.
        toast("请勾选上方按钮", () -> click(l, R.id.weChatLoginBtn));
        toast("请勾选上方按钮", () -> click(l, R.id.qqLoginBtn));
        assertTrue(ForegroundObserver.isShowAd);
        click(l, R.id.iv_agree);
        toast("您的设备未安装微信客户端", () -> click(l, R.id.weChatLoginBtn));
        // After the WeChat attempt isShowAd is false. The test sets it back to true at the end, so
        // later tests start from true.
        assertFalse(ForegroundObserver.isShowAd);
        toast("未安装QQ", () -> click(l, R.id.qqLoginBtn));
        // The loading dialog must close after the QQ attempt, while the page stays open and no
        // login flag is set.
        until(() -> !l.loadingDialog.isShowing());
        assertFalse(l.isFinishing());
        assertFalse(flag("islogin") || flag("isloginbythird"));
        ForegroundObserver.isShowAd = true;
    }

    @Test
    public void forgottenPasswordIsResetWithTheCode() throws Exception {
        String m = phone();
        login(m, "abc123");
        OtherUtils.cleanDate();
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        click(lc.get(), R.id.forgetBtn);
        lc.pause().stop();
        ActivityController<RegisteredOrForgetActivity> rc = next(lc.get(), RegisteredOrForgetActivity.class);
        RegisteredOrForgetActivity r = rc.get();
        assertEquals("忘记密码", text(r, R.id.title_text));
        // In forget-password mode the bottom area is invisible.
        assertEquals(View.INVISIBLE, r.findViewById(R.id.bottomView).getVisibility());
        String other = phone();
        type(r, R.id.etUserName, other);
        click(r, R.id.codeBtn);
        type(r, R.id.etUserCode, code(other));
        type(r, R.id.etUserPwd, "newpw123");
        // A number that received a code but has no account is refused.
        toast("该手机号未注册", () -> click(r, R.id.registerBtn));
        type(r, R.id.etUserName, m);
        click(r, R.id.codeBtn);
        type(r, R.id.etUserCode, code(m));
        toast("修改成功", () -> click(r, R.id.registerBtn));
        until(r::isFinishing);
        assertEquals(MD5Utlis.md5("newpw123"), sp("userpwd"));
        // After a reset the user is remembered but the password is not, so the login page shows
        // the number with an empty password field.
        assertTrue(flag("isrememberuser") && !flag("isrememberpwd"));
        rc.pause().stop().destroy();
        lc.restart().resume();
        LoginActivity l = lc.get();
        assertEquals(m, text(l, R.id.etUserName));
        assertEquals("", text(l, R.id.etUserPwd));
        type(l, R.id.etUserPwd, "abc123");
        click(l, R.id.iv_agree);
        // The old password is refused once the new one is set.
        toast("密码错误", () -> click(l, R.id.loginBtn));
        type(l, R.id.etUserPwd, "newpw123");
        click(l, R.id.loginBtn);
        until(l::isFinishing);
        assertTrue(flag("islogin"));
    }

    /** Home with the 我的 tab open; no sale popup. */
    static ActivityController<HomeActivity> home() {
        // Setting notFirst and a countdown start of now is what keeps the popup away here; tab
        // index 3 is the user tab.
        SPUtil.getInstance().putBoolean("notFirst", true).putLong(VoiceConstants.DOWN_COUNT_START_TIME, System.currentTimeMillis());
        ActivityController<HomeActivity> hc = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        click(((TabLayout) hc.get().findViewById(R.id.tabLayout)).getTabAt(3).view);
        return hc;
    }

    static View dialogView() {
        // The latest dialog must be showing; its decor view is returned so the buttons inside can
        // be clicked.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    @Test
    public void logOutFromTheUserTab() throws Exception {
        login(phone(), "abc123");
        ActivityController<HomeActivity> hc = home();
        // Window focus is toggled and the looper idled before the user tab is read; the name is
        // then expected to show the signed-in user.
        hc.windowFocusChanged(false).windowFocusChanged(true);
        idle();
        View u = null;
        for (Fragment f : hc.get().getSupportFragmentManager().getFragments()) if (f instanceof UserFragment) u = f.requireView();
        assertTrue(text(u, R.id.tv_user_name).startsWith("用户"));
        click(u.findViewById(R.id.logout));
        // Cancelling the logout dialog keeps the session.
        click(dialogView().findViewById(R.id.no));
        assertTrue(flag("islogin"));
        // When signed in, the userInfo row opens the same logout dialog.
        click(u.findViewById(R.id.userInfo));
        View d = dialogView();
        toast("退出成功", () -> click(d.findViewById(R.id.yes)));
        // Logging out clears islogin, the remembered password and the userbean, and the user tab
        // shows its signed-out texts.
        assertFalse(flag("islogin") || flag("isrememberpwd"));
        assertEquals("", sp("userbean"));
        assertEquals("立即登录", text(u, R.id.tv_user_name));
        assertEquals("登录后享受更多服务", text(u, R.id.tv_me_tip));
    }

    @Test
    public void deleteAccountFromAbout() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Signed out, the delete button shows a toast and opens no dialog.
        toast("未登录", () -> click(a, R.id.delete_user));
        SPUtil.getInstance().putBoolean("islogin", true);
        click(a, R.id.delete_user);
        // With islogin set but no userbean, confirming gives a no-account toast.
        toast("未检测到登录的账号", () -> click(dialogView().findViewById(R.id.yes)));
        // The dialog is still showing after that toast and is closed with no.
        click(dialogView().findViewById(R.id.no));

        String m = phone();
        login(m, "abc123");
        offline();
        click(a, R.id.delete_user);
        View d = dialogView();
        // When offline, the deletion fails and the session is kept.
        toast("连接服务器出错", () -> click(d.findViewById(R.id.yes)));
        assertTrue(flag("islogin"));
        ServerStandIn.start();
        click(a, R.id.delete_user);
        View d2 = dialogView();
        toast("注销成功", () -> click(d2.findViewById(R.id.yes)));
        assertFalse(flag("islogin"));
        assertEquals("", sp("userbean"));
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(l, R.id.iv_agree);
        type(l, R.id.etUserName, m);
        type(l, R.id.etUserPwd, "abc123");
        // After deletion the server no longer knows the number.
        toast("该用户不存在", () -> click(l, R.id.loginBtn));
    }

    @Test
    public void refusedOrFailedRequestsCloseTheLoadingDialog() throws Exception {
        // The server has no record of user id 999 999, so deletion is refused. Both AboutActivity
        // and MyActivity must hide their loading dialog on a refusal and on a connection failure.
        SPUtil.getInstance().putBoolean("islogin", true).putString("userbean", "{\"msg\":\"OK\",\"data\":{\"id\":999999}}");
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        click(a, R.id.delete_user);
        toast("注销失败", () -> click(dialogView().findViewById(R.id.yes)));
        assertFalse(a.loadingDialog.isShowing());
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        click(my, R.id.delete_user);
        toast("注销失败", () -> click(dialogView().findViewById(R.id.yes)));
        assertFalse(my.loadingDialog.isShowing());
        offline();
        click(my, R.id.delete_user);
        toast("连接服务器出错", () -> click(dialogView().findViewById(R.id.yes)));
        assertFalse(my.loadingDialog.isShowing());
        assertTrue(flag("islogin"));

        // A server that answers every path with 200 and an HTML body. Routing http.proxyPort to it
        // makes the login response HTML, which must end in a login-failed toast with the page
        // still open.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", ex -> {
            byte[] b = "<html>稍后再试</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        html.start();
        System.setProperty("http.proxyPort", String.valueOf(html.getAddress().getPort()));
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity l = lc.get();
        click(l, R.id.iv_agree);
        type(l, R.id.etUserName, phone());
        type(l, R.id.etUserPwd, "abc123");
        toast("登录失败", () -> click(l, R.id.loginBtn));
        html.stop(0);
        assertFalse(l.loadingDialog.isShowing() || l.isFinishing());
        // Destroying the login page must unregister exactly one broadcast receiver.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        lc.pause().stop().destroy();
        assertEquals(receivers - 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    static String page(Activity from, int type) {
        // Checks that the next started activity is WebViewActivity with the given type_key,
        // returns the URL its WebView last loaded, and closes it with back.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(type, i.getIntExtra("type_key", -1));
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        String url = shadowOf((WebView) w.findViewById(R.id.webView)).getLastLoadedUrl();
        w.onBackPressed();
        assertTrue(w.isFinishing());
        return url;
    }

    @Test
    public void aboutShowsVersionAndAgreementPagesOpen() throws Exception {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals("V" + version, text(a, R.id.version));
        assertEquals("客服邮箱:service@mail.example", text(a, R.id.email));
        click(a, R.id.private_list);
        assertEquals("https://privacy.example/android/privacy_policy2.html?packageName=com.galvania.tecordtotext&type=5&app_name=录音转文字", page(a, 5));
        click(a, R.id.sdk_list);
        assertTrue(page(a, 4).contains("&type=4&"));
        click(a, R.id.beian);
        // The filing link opens an ACTION_VIEW intent rather than the in-app web page.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://beian.miit.gov.cn", browser.getDataString());

        LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(l, R.id.xieyi);
        // Each agreement link opens the web page with its own type number in both the extra and
        // the URL.
        assertTrue(page(l, 0).contains("&type=0&"));
        click(l, R.id.yinsi);
        assertTrue(page(l, 1).contains("&type=1&"));
    }

    @Test
    public void feedbackAndTheLeftoverMePage() throws Exception {
        FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Empty feedback is refused.
        toast("请输入反馈内容", () -> click(f, R.id.submit));
        type(f, R.id.et_content, "转写很准");
        click(f, R.id.submit);
        // Submitting opens an ACTION_SENDTO mail intent with a fixed subject and the typed text as
        // the body, then finishes the page.
        Intent mail = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@mail.example", mail.getDataString());
        assertEquals("录音转文字 意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("转写很准", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(f.isFinishing());

        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals("立即登录", text(my, R.id.tv_user_name));
        // When signed out, the logout row is gone.
        assertEquals(View.GONE, my.findViewById(R.id.loginOut).getVisibility());
        toast("复制邮箱成功", () -> click(my, R.id.email));
        ClipboardManager cm = my.getSystemService(ClipboardManager.class);
        assertEquals("contact@mail.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
        login(phone(), "abc123");
        ActivityController<MyActivity> mc = Robolectric.buildActivity(MyActivity.class).setup();
        // Once signed in, MyActivity shows the user prefix with the id from the stored userbean.
        assertEquals("用户" + OtherUtils.getUserId(), text(mc.get(), R.id.tv_user_name));
        assertEquals("开通VIP后享受更多服务", text(mc.get(), R.id.tv_me_tip));
        click(mc.get(), R.id.loginOut);
        toast("退出成功", () -> click(dialogView().findViewById(R.id.yes)));
        assertFalse(flag("islogin"));
        // ProofreadActivity is only built through setup; the test checks that this does not throw.
        Robolectric.buildActivity(ProofreadActivity.class).setup();
    }

    @Test
    public void homeBackAsksBeforeLeavingAndReturnsShowTheStartAdOnce() throws Exception {
        ActivityController<HomeActivity> hc = home();
        hc.get().onBackPressed();
        click(dialogView().findViewById(R.id.cancel));
        assertFalse(hc.get().isFinishing());

        // Reflection sets ForegroundObserver's private static adController to null and
        // startedCount to 1. Together with fromStart and isShowAd set to false, the restarts below
        // count as returns to the app.
        Field ad = ForegroundObserver.class.getDeclaredField("adController");
        Field started = ForegroundObserver.class.getDeclaredField("startedCount");
        ad.setAccessible(true);
        started.setAccessible(true);
        ad.set(null, null);
        started.set(null, 1);
        BaseApplication.Companion.setFromStart(false);
        ForegroundObserver.isShowAd = false;
        // After the first return, isShowAd is true and no ad controller has been kept.
        hc.pause().stop().restart().resume();
        idle();
        assertTrue(ForegroundObserver.isShowAd);
        assertNull(ad.get(null));
        // With hideAd set, the next return clears hideAd and still creates no controller; the
        // third return creates one.
        ForegroundObserver.hideAd = true;
        hc.pause().stop().restart().resume();
        assertFalse(ForegroundObserver.hideAd);
        assertNull(ad.get(null));
        hc.pause().stop().restart().resume();
        assertNotNull(ad.get(null));

        // Confirming the exit dialog finishes the home activity, whereas cancel above kept it
        // open.
        hc.get().onBackPressed();
        click(dialogView().findViewById(R.id.confirm));
        assertTrue(hc.get().isFinishing());
    }
}
