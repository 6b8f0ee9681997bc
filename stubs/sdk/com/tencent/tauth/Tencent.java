// Stand-in for the QQ sign-in SDK (com.tencent.tauth), which no registry serves; a plain stand-in.
// Instead: there is no QQ app to sign in with, so login reports UiError(-1, "未安装QQ", ...) through the
// listener on the main thread, as the SDK does on a phone without QQ; onActivityResultData has no QQ
// answer to hand on and does nothing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onError(new UiError(-1, "未安装QQ", "没有可用于QQ登录的QQ客户端")));
        }
        return -1;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
