// Stand-in for AgentWeb (com.just.agentweb), a WebView wrapper no registry serves.
// Instead: the builder chain the app uses adds a plain android.webkit.WebView (JavaScript on, pages kept
// in the view) to the given parent, and go(url) loads the address in it. The page is also fetched, as the
// WebView would, and a page that sends the user on to an app's address (alipays://, weixin://) opens it with
// ACTION_VIEW, as AgentWeb does for payment pages.
package com.just.agentweb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AgentWeb {
    private final Activity activity;
    private final WebView webView;

    AgentWeb(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    WebView getWebView() {
        return webView;
    }

    void load(String url) {
        webView.loadUrl(url);
        new Thread(() -> {
            try {
                String next = url;
                for (int i = 0; i < 5 && next.matches("(?i)https?://.*"); i++) {
                    URL page = new URL(encode(next));
                    HttpURLConnection c = (HttpURLConnection) page.openConnection();
                    c.setInstanceFollowRedirects(false);
                    int code = c.getResponseCode();
                    String location = c.getHeaderField("Location");
                    c.disconnect();
                    if (code / 100 != 3 || location == null) return;
                    next = location.matches("(?i)[a-z][a-z0-9+.-]*:.*") ? location : new URL(page, location).toString();
                }
                if (next.matches("(?i)https?://.*")) return;
                Uri app = Uri.parse(next);
                activity.runOnUiThread(() -> activity.startActivity(new Intent(Intent.ACTION_VIEW, app)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "agentweb-page").start();
    }

    /** The address as a WebView sends it: characters outside ASCII and spaces percent-encoded in UTF-8. */
    static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            if (b > 0x20 && b < 0x7f) sb.append((char) b);
            else sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static class AgentBuilder {
        private final Activity activity;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public IndicatorBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            return new IndicatorBuilder(activity, parent, layoutParams);
        }
    }

    public static class IndicatorBuilder {
        private final CommonBuilder common;

        IndicatorBuilder(Activity activity, ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            common = new CommonBuilder(activity, parent, layoutParams);
        }

        public CommonBuilder useDefaultIndicator() {
            return common;
        }
    }

    public static class CommonBuilder {
        private final Activity activity;
        private final ViewGroup parent;
        private final ViewGroup.LayoutParams layoutParams;

        CommonBuilder(Activity activity, ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.activity = activity;
            this.parent = parent;
            this.layoutParams = layoutParams;
        }

        public PreAgentWeb createAgentWeb() {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            parent.addView(webView, layoutParams);
            return new PreAgentWeb(new AgentWeb(activity, webView));
        }
    }
}
