/*
 * Builds a payment order string and opens the matching WeChat or Alipay H5 payment page inside the
 * given layout. getTrade joins the item's VIP type, the user id, the channel code, the payment
 * type and a random number into an underscore-separated trade string. payByWXOrALI picks the page
 * address by payment type and appends that trade plus the item's subject, price and body as query
 * parameters. It then loads the page in an AgentWeb view. A user JSON must already be stored under
 * "userbean", because getTrade reads its id unchecked.
 */
package com.galvania.tecordtotext.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.elmemex.base.BaseApplication;
import com.elmemex.base.baseclass.ForegroundObserver;
import com.elmemex.base.bean.UserBean;
import com.elmemex.base.util.GsonUtils;
import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.PackageUtils;
import com.elmemex.base.util.SPUtil;
import com.just.agentweb.AgentWeb;
import com.galvania.tecordtotext.bean.VipItemBean;

/**
 * Desc: 支付工具类
 */
public class PayUtils {

    /**
     * 获取交易号
     * @param item 商品
     * @param wxOrAli 微信支付还是支付宝
     */
    public static String getTrade(VipItemBean item, String wxOrAli) {
        //获取渠道
        String channel = PackageUtils.getAppMetaData(BaseApplication.application, "CHANNEL");
        int underline = channel.indexOf("_");
        // Keeps the text after the first underscore; with no underscore indexOf gives -1 and
        // substring(0) keeps the whole name, e.g. "store_360" becomes "360".
        channel = channel.substring(underline + 1);

        // The special code "360" is mapped to "SLL" before upper-casing, so other codes are only
        // upper-cased.
        if (channel.equals("360")) {
            channel = "SLL";
        }
        channel=channel.toUpperCase();

        LogUtils.INSTANCE.e("渠道号--------->" + channel);

        //获取用户的id
        String userbean = SPUtil.getInstance().getString("userbean");
        UserBean user = GsonUtils.parseObject(userbean, UserBean.class);
        // Fails if no user JSON is stored or it has no data object.
        int userId = user.getData().getId();

        String vipType = item.getVipType();

        int rand = getRadom(1000);

        // Example result: "month_42_HUAWEI_WX_517" for VIP type "month", user 42, channel "huawei"
        // and random 517.
        return vipType+"_"+userId + "_" + channel + "_" + wxOrAli + "_" + rand;
    }

    /**
     * 获取随机数
     *
     * @return 0到end之间的随机数
     */
    public static int getRadom(int end) {
        // Math.random returns [0, 1), so the cast yields 0 to end - 1; getRadom(1000) gives 0–999.
        return (int) (Math.random() * end);
    }

    /**
     * 微信支付或支付宝支付
     * @param payType       支付类型：微信支付（WX）,支付宝支付（ALI）
     */
    public static void payByWXOrALI(Context activity, LinearLayout mLlVip,
                                    VipItemBean currentSelectVipItemBean, String payType) {

        String url = "";
        String trade = "";
        // Any payType other than "WX" or "ALI" leaves url and trade empty, so the loaded address
        // is only the query string.
        switch (payType) {
            case "WX":
                trade = getTrade(currentSelectVipItemBean,"WX");
                url = "http://www.pay-host.example/pay/wxh5/dafa.php?";//微信支付的网址
                break;
            case "ALI":
                trade = getTrade(currentSelectVipItemBean,"ALI");
                url = "http://www.pay-host.example/pay/aliv2/wappay/pay.php?";//支付宝支付的网址
                break;
        }

        //微信支付或者支付宝支付
        url += "trade=" + trade +
                "&subject=" + currentSelectVipItemBean.getSubject() +
                "&price=" + currentSelectVipItemBean.getNew_price() +
                "&body=" + currentSelectVipItemBean.getBody();

        LogUtils.INSTANCE.e("支付网址：" + url);
        // Clears the shared ForegroundObserver.isShowAd flag before the payment page is shown.
        ForegroundObserver.isShowAd = false;

        // The context is cast to Activity, so passing any other Context throws ClassCastException;
        // -1, -1 are MATCH_PARENT, filling mLlVip with the web view.
        AgentWeb.with((Activity) activity)
                .setAgentWebParent(mLlVip, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator()// 进度条
                .createAgentWeb()
                .ready()
                .go(url);
    }
}
