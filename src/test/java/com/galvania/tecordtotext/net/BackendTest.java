/*
 * Tests the app's backend calls end to end: each request goes through HttpUtils.getData to the
 * server started by ServerStandIn, and the callback reply is turned into a blocking result. setUp
 * tees System.out into an in-memory buffer so verification codes printed to the console can be
 * read back, and tearDown restores the real stream. Tests chain the services: request a code,
 * check it, register, log in, reset the password and unregister, plus refusals, a request whose
 * signature doesn't match and a QQ third-party login through BaseUiListener.
 */
package com.galvania.tecordtotext.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmemex.base.BaseApplication;
import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.BaseUiListener;
import com.galvania.tecordtotext.bean.DataBean;
import com.galvania.tecordtotext.standin.ServerStandIn;
import com.galvania.tecordtotext.utils.HttpUtils;
import com.galvania.tecordtotext.utils.LoginUtils;
import com.galvania.tecordtotext.utils.OtherUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/** The app's backend through HttpUtils.getData, answered by the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Every byte printed during a test, kept for the whole test so sms can search it.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream realOut;

    @Before
    public void setUp() {
        ServerStandIn.start();
        realOut = System.out;
        // Forwards each write to both the real stdout and the buffer; both overloads are
        // synchronized so writes from other threads don't interleave mid-call, and autoflush
        // pushes println output through.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                realOut.write(b);
                console.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                realOut.write(b, off, len);
                console.write(b, off, len);
            }
        }, true));
    }

    @After
    public void tearDown() {
        // Restores the real stdout; otherwise later tests would keep writing into this buffer.
        System.setOut(realOut);
    }

    static String call(Map<String, String> data, String service) throws Exception {
        // Success completes the future with the reply body; failure completes it with the given
        // exception or, when none, one carrying the message. get waits at most 20 s and throws on
        // failure or timeout.
        CompletableFuture<String> reply = new CompletableFuture<>();
        HttpUtils.getData(data, service, new HttpUtils.RequestCallback() {
            @Override
            public void onFailure(String msg, Exception e) {
                reply.completeExceptionally(e != null ? e : new Exception(msg));
            }

            @Override
            public void onSuccess(String date) {
                reply.complete(date);
            }
        });
        return reply.get(20, TimeUnit.SECONDS);
    }

    static Map<String, String> map(String... kv) {
        // Alternating key/value arguments into a key-sorted map; a repeated key keeps its last
        // value, and an odd count throws on the missing value.
        Map<String, String> m = new TreeMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String msg(String json) {
        return GsonUtils.parseObject(json, DataBean.class).getMsg();
    }

    static String newMobile() {
        // 139 followed by eight zero-padded random digits, e.g. 42 gives 13900000042, so each test
        // normally uses a fresh number.
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** the code a user reads in the SMS, i.e. on the stand-in's console */
    private String sms(String mobile) throws Exception {
        assertEquals("OK", msg(call(map("mobile", mobile, "package", "com.galvania.tecordtotext"), "passport.regcode")));
        // Takes the last matching console line for this mobile, so a second request in the same
        // test returns the newer code.
        Matcher m = Pattern.compile("\\[短信\\] " + mobile + " 验证码 (\\d{6})").matcher(new String(console.toByteArray(), StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) code = m.group(1);
        assertTrue("no SMS on the console", code != null);
        return code;
    }

    private String register(String mobile, String password) throws Exception {
        // Registration needs the code checked first under key, then sent again as code together
        // with the password.
        String code = sms(mobile);
        assertEquals("OK", msg(call(map("mobile", mobile, "key", code), "passport.checkcode")));
        return call(map("mobile", mobile, "code", code, "package", "com.galvania.tecordtotext", "password", password,
                "platform", "app_official"), "passport.registerByMobile");
    }

    @Test
    public void registerLoginResetAndUnregister() throws Exception {
        String mobile = newMobile();
        assertEquals("OK", msg(register(mobile, "abc12345")));

        // Login takes the MD5 of the password, not the plain text given at registration.
        String login = call(map("mobile", mobile, "password", MD5Utlis.md5("abc12345")), "passport.loginMobile");
        UserBean user = GsonUtils.parseObject(login, UserBean.class);
        assertEquals("OK", user.getMsg());
        assertTrue(user.getData().getId() > 0);

        // LoginUtils refreshes the stored user from the backend
        SPUtil.getInstance().putBoolean("islogin", true).putBoolean("isloginbythird", false)
                .putString("username", mobile).putString("userpwd", MD5Utlis.md5("abc12345")).putString("userbean", "");
        LoginUtils.INSTANCE.loginByMobile();
        // Polls up to 200 × 50 ms = 10 s for LoginUtils to refill the emptied userbean.
        for (int i = 0; i < 200 && SPUtil.getInstance().getString("userbean").isEmpty(); i++) Thread.sleep(50);
        assertEquals(user.getData().getId(), OtherUtils.getUserId());
        assertFalse(OtherUtils.isVip());

        // A fresh code resets the password; afterwards the old one is refused and the new one
        // accepted.
        String code = sms(mobile);
        assertEquals("OK", msg(call(map("mobile", mobile, "code", code, "password", MD5Utlis.md5("new12345")), "passport.setPassByFind")));
        assertNotEquals("OK", msg(call(map("mobile", mobile, "password", MD5Utlis.md5("abc12345")), "passport.loginMobile")));
        assertEquals("OK", msg(call(map("mobile", mobile, "password", MD5Utlis.md5("new12345")), "passport.loginMobile")));

        // Unregistering by id means even the new password can no longer log in.
        assertEquals("OK", msg(call(map("id", String.valueOf(user.getData().getId())), "passport.unregister")));
        assertNotEquals("OK", msg(call(map("mobile", mobile, "password", MD5Utlis.md5("new12345")), "passport.loginMobile")));
        OtherUtils.cleanDate();
    }

    @Test
    public void refusals() throws Exception {
        String mobile = newMobile();
        String code = sms(mobile);
        // Six digits guaranteed to differ from the real code.
        String wrong = code.equals("000000") ? "111111" : "000000";
        String reply = call(map("mobile", mobile, "key", wrong), "passport.checkcode");
        assertNotEquals("OK", msg(reply));
        assertEquals("验证码错误", msg(reply));
        // The wrong code is also refused at registration.
        assertNotEquals("OK", msg(call(map("mobile", mobile, "code", wrong, "package", "com.galvania.tecordtotext",
                "password", "abc12345", "platform", "app_official"), "passport.registerByMobile")));

        assertEquals("OK", msg(register(mobile, "abc12345")));
        // Registering the same mobile a second time is refused as already registered.
        reply = register(mobile, "abc12345");
        assertNotEquals("OK", msg(reply));
        assertEquals("该手机号已注册", msg(reply));

        reply = call(map("mobile", mobile, "password", MD5Utlis.md5("wrong123")), "passport.loginMobile");
        assertEquals("密码错误", msg(reply));
        // A never-registered mobile cannot log in.
        assertNotEquals("OK", msg(call(map("mobile", newMobile(), "password", MD5Utlis.md5("abc12345")), "passport.loginMobile")));

        // a request whose signature does not match its parameters
        Request request = new Request.Builder().url("http://api.example/api.php").post(new FormBody.Builder()
                .add("mobile", mobile).add("password", MD5Utlis.md5("abc12345"))
                .add("timestamp", String.valueOf(System.currentTimeMillis())).add("nonce", "42")
                .add("signature", MD5Utlis.md5("not the key")).add("service", "passport.loginMobile").build()).build();
        // Sent straight through OkHttp instead of HttpUtils, so the server sees a signature that
        // doesn't match the parameters.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            reply = response.body().string();
        }
        assertEquals("签名错误", msg(reply));
    }

    @Test
    public void qqLoginThroughBaseUiListener() throws Exception {
        // Clears stored login first so the assertions below reflect only this login.
        OtherUtils.cleanDate();
        // Feeds a random openid and token as a completed authorisation; the listener logs in in
        // the background and announces it by broadcast.
        new BaseUiListener(BaseApplication.application)
                .onComplete(new JSONObject().put("openid", "OPENID" + newMobile()).put("access_token", "t"));
        List<Intent> sent = shadowOf(BaseApplication.application).getBroadcastIntents();
        // Waits up to 10 s for a broadcast, idling the main looper so posted sends run.
        for (int i = 0; i < 200 && sent.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("com.galvania.tecordtotext.WxLoginBroadcast", sent.get(sent.size() - 1).getAction());
        assertTrue(SPUtil.getInstance().getBoolean("isloginbythird"));
        assertEquals("qq", SPUtil.getInstance().getString("logintype"));
        assertTrue(OtherUtils.getUserId() > 0);
        OtherUtils.cleanDate();
    }
}
