/*
 * Robolectric tests of VipActivity: the plan list, countdown, coupon toggle and payment method,
 * then the payment round trip and the refusals and sale dialog around it. They reuse an
 * AccountJobsTest instance for setup and teardown plus its static helpers such as login, phone,
 * toast, offline and dialogView, and take idle and until from HomeJobsTest. A payment is simulated
 * by clicking pay, waiting for the external payment intent and stopping the activity, then
 * restarting and resuming it, after which the screen's toast and VIP state show what the server
 * reported.
 */
package com.galvania.tecordtotext.jobs;

import static com.galvania.tecordtotext.jobs.AccountJobsTest.*;
import static com.galvania.tecordtotext.jobs.HomeJobsTest.idle;
import static com.galvania.tecordtotext.jobs.HomeJobsTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.base.baseclass.ForegroundObserver;
import com.elmemex.base.util.SPUtil;
import com.galvania.tecordtotext.R;
import com.galvania.tecordtotext.TestDevice;
import com.galvania.tecordtotext.VoiceConstants;
import com.galvania.tecordtotext.standin.PaidOrder;
import com.galvania.tecordtotext.standin.ServerStandIn;
import com.galvania.tecordtotext.ui.activity.LoginActivity;
import com.galvania.tecordtotext.ui.activity.VipActivity;
import com.galvania.tecordtotext.utils.LoginUtils;
import com.galvania.tecordtotext.utils.OtherUtils;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Buying VIP (J46) and its sale prompt (J47). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class VipJobsTest {
    /**
     * Fixture whose setUp and tearDown run around each test here.
     */
    final AccountJobsTest account = new AccountJobsTest();

    @Before
    public void setUp() throws Exception { account.setUp(); }

    @After
    public void tearDown() {
        account.tearDown();
        // Paying turns the static ForegroundObserver.isShowAd off, so it is switched back on for
        // the tests that follow.
        ForegroundObserver.isShowAd = true;
    }

    /**
     * Resource id that the ImageView's current drawable was created from, used to read selection
     * icons.
     */
    static int image(VipActivity a, int id) { return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId(); }

    static View row(VipActivity a, int row) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Scrolling and settling make sure the row's holder is bound;
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        list.scrollToPosition(row);
        idle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    static String plan(VipActivity a, int row) {
        View v = row(a, row);
        // Name, current price and old-price label of a plan row, joined by spaces.
        return text(v, R.id.name) + " " + text(v, R.id.nowPrice) + " " + text(v, R.id.oldPrice);
    }

    /** Seconds the countdown shows. */
    static int countdown(VipActivity a) {
        // Strips the prefix and reads H:M:S as seconds, e.g. 00:59:50 gives 0 + 3540 + 50 = 3590.
        String[] t = text(a, R.id.tv_card_tip).replace("倒计时： ", "").split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    @Test
    public void plansCouponCountdownAndPayMethod() throws Exception {
        // Makes the countdown appear to have begun an hour ago, so the remaining time must lie
        // between 3000 and 3600 seconds.
        SPUtil.getInstance().putLong(VoiceConstants.DOWN_COUNT_START_TIME, System.currentTimeMillis() - 3_600_000L);
        VipActivity a = Robolectric.buildActivity(VipActivity.class).setup().get();
        idle();
        int left = countdown(a);
        assertTrue(left > 3000 && left < 3600);
        // Ten simulated seconds must lower the display by ten, within one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(left - 10, countdown(a), 1);
        String[] plans = {"终身会员 149 每日仅需0.01元", "年度会员 139 每日仅需0.38元", "季度会员 59 每日仅需0.66元", "月度会员 49 每日仅需1.63元"};
        for (int i = 0; i < plans.length; i++) assertEquals(plans[i], plan(a, i));
        // Toggling the coupon card swaps its icon and raises the lifetime plan from 149 to 249; a
        // second tap restores it.
        click(a, R.id.iv_card_select);
        assertEquals(R.drawable.ic_vip_page_select_n, image(a, R.id.iv_card_select));
        assertEquals("终身会员 249 每日仅需0.01元", plan(a, 0));
        click(a, R.id.iv_card_select);
        assertEquals("终身会员 149 每日仅需0.01元", plan(a, 0));
        // The first payment method is preselected; choosing the other one moves the check mark.
        assertEquals(R.drawable.ic_select_y, image(a, R.id.ali_pay_select));
        click(a, R.id.wx_pay);
        assertEquals(R.drawable.ic_select_y, image(a, R.id.wx_pay_select));
        assertEquals(R.drawable.ic_select_n, image(a, R.id.ali_pay_select));
    }

    /** Pays: the payment page hands the order to Alipay; the phone comes back from it to the VIP page. */
    static String payAndReturn(ActivityController<VipActivity> vc) throws Exception {
        VipActivity a = vc.get();
        click(a, R.id.payBtn);
        assertTrue(a.loadingDialog.isShowing());
        // Single-slot array lets the lambda keep the intent it polls for.
        Intent[] alipay = {null};
        until(() -> (alipay[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertFalse(ForegroundObserver.isShowAd);
        // Pausing and stopping model leaving for the payment app; the returned string joins its
        // deep link and the URL the page's WebView loaded, so one regex can check both.
        vc.pause().stop();
        return alipay[0].getDataString() + " " + shadowOf((WebView) ((ViewGroup) a.findViewById(R.id.web)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void payingOpensThePayPageAndTheReturnReadsVipFromTheServer() throws Exception {
        String m = phone();
        login(m, "abc123");
        int id = OtherUtils.getUserId();
        ActivityController<VipActivity> vc = Robolectric.buildActivity(VipActivity.class).setup();
        VipActivity a = vc.get();
        // Row 2 is the plan that the regex below expects with price 59.0.
        click(row(a, 2));
        String paid = payAndReturn(vc);
        // Both URLs must carry the same trade id, made of plan, user id, channel and a numeric
        // suffix.
        assertTrue(paid, paid.matches("alipays://platformapi/startapp\\?trade=VIP3_" + id + "_OFFICIAL_ALI_\\d+ "
                + "http://www\\.pay-host\\.example/pay/aliv2/wappay/pay\\.php\\?trade=VIP3_" + id + "_OFFICIAL_ALI_\\d+&subject=.*三个月VIP&price=59\\.0&body=.*"));
        // Returning before the server grants anything shows the failure toast and leaves the
        // screen open, non-VIP and without the loading dialog.
        toast("支付失败", () -> vc.restart().resume());
        assertFalse(OtherUtils.isVip() || a.isFinishing() || a.loadingDialog.isShowing());

        payAndReturn(vc);
        // The server makes this user VIP before the next return, which must then report success
        // and close the screen.
        PaidOrder.grantVip(m, 3, "2099-01-01 00:00:00");
        toast("支付成功", () -> vc.restart().resume());
        assertTrue(OtherUtils.isVip() && a.isFinishing());
    }

    @Test
    public void payRefusalsAndTheSalePromptOnBack() throws Exception {
        ActivityController<VipActivity> vc = Robolectric.buildActivity(VipActivity.class).setup();
        VipActivity a = vc.get();
        click(a, R.id.payBtn);
        // Paying while logged out goes to LoginActivity first.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        String m = phone();
        login(m, "abc123");
        click(a, R.id.wx_pay);
        // Each pay method needs its app installed; removing the second one's package triggers its
        // not-installed toast.
        toast("微信未安装", () -> click(a, R.id.payBtn));
        click(a, R.id.ali_pay);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.eg.android.AlipayGphone");
        toast("支付宝未安装", () -> click(a, R.id.payBtn));
        TestDevice.setUp();
        payAndReturn(vc);
        // With the server offline the return shows the request-failed toast; the server is started
        // again afterwards.
        offline();
        toast("请求失败，请稍后重试", () -> vc.restart().resume());
        ServerStandIn.start();

        PaidOrder.grantVip(m, 12, "2099-01-01 00:00:00");
        // After the server grants VIP, refreshing the login makes the stored user VIP, and pay is
        // then refused.
        LoginUtils.INSTANCE.loginByMobile();
        until(OtherUtils::isVip);
        toast("您已是VIP", () -> click(a, R.id.payBtn));
        // The first back press opens the sale dialog instead of leaving, its open button still
        // refuses a VIP, and only the second back press finishes.
        a.onBackPressed();
        View sale = dialogView();
        assertEquals("原价￥298", text(sale, R.id.old_price));
        toast("您已是VIP", () -> click(sale.findViewById(R.id.open)));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
