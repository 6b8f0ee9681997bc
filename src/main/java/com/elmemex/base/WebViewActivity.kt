/*
 * Shows one web page, chosen from the launching Intent's extras, in a WebView under a transparent
 * status bar. initView picks the address, then initWebView sets up the view and loads it. The
 * lifecycle methods pass resume, pause and destroy on to the view, and back steps through page
 * history before the screen closes.
 */
package com.elmemex.base

import android.os.Build
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * webview页面
 * 用Intent启动本页面时设置extra
 * @see  [TYPE_KEY] [URL_KEY]
 */

class WebViewActivity : com.elmemex.base.baseclass.BaseActivity() {
    lateinit private var webView: WebView
    override fun getLayoutId(): Int
        = R.layout.act_webview

    override fun initView() {
        mImmersionBar
            .statusBarColor(android.R.color.transparent)
            .fitsSystemWindows(true)
            .statusBarDarkFont(true)
            .keyboardEnable(true)
            .init()

        // A type of -1 means no type extra was given, so the URL_KEY extra is used, or a fixed
        // default page if that is absent. Any other type, such as 3, builds a policy page address
        // that carries the package name, that type and the app label as query parameters.
        val type = intent.getIntExtra(TYPE_KEY, -1)
        val url = if (type == -1) {
            intent.getStringExtra(URL_KEY) ?: "http://www.baidu.com"
        } else {
            val appName = packageManager.getApplicationLabel(applicationInfo)
            "https://privacy.example/android/privacy_policy2.html?" +
                    "packageName=$packageName&type=$type&app_name=$appName"
        }
        // The lateinit field must be set here, because onResume, onPause, onBackPressed and
        // onDestroy all read it, and reading it unset throws.
        webView = findViewById(R.id.webView)
        initWebView(url)
    }

    private fun initWebView(url: String) {
        webView.webChromeClient = WebChromeClient()
        webView.settings.apply {
            javaScriptEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            setSupportZoom(true)  //设置此属性，可任意比例缩放。大视图模式
            builtInZoomControls = true
            displayZoomControls = false
            domStorageEnabled = true //webview 支持 html 的 local storage
            // Each load is fetched from the network, not from the cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            allowFileAccess = true  //设置可以访问文件
            javaScriptCanOpenWindowsAutomatically = true  //设置js可以直接打开窗口，如window.open()，默认为false
            loadsImagesAutomatically = true    //加载图片
            defaultTextEncodingName = "utf-8"  //设置编码格式
        }
        // An empty WebViewClient keeps link clicks inside this WebView instead of passing them to
        // an outside browser.
        webView.webViewClient = object : WebViewClient() {}
        webView.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    companion object {
        const val URL_KEY = "url_key"
        const val TYPE_KEY = "type_key"
    }
}
