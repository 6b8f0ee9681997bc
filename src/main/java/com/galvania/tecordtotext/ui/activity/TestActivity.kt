/*
 * Test screen whose first button posts a fixed form to a remote endpoint with OkHttp. The form
 * gives an audio file URL, its format, a sample rate of 16000 and a pid value.
 */
package com.galvania.tecordtotext.ui.activity

import com.elmemex.base.baseclass.BaseActivity
import com.galvania.tecordtotext.R
import kotlinx.android.synthetic.main.activity_test.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class TestActivity : BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.activity_test
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent)
                .statusBarDarkFont(true).init()
        btn1.setOnClickListener {
            // enqueue runs the call off the main thread and returns at once.
            OkHttpClient().newCall(Request.Builder()
                    .url("https://aip.baidubce.com/rpc/2.0/aasr/v1/create")
                    .post(FormBody.Builder().apply {
                        add("speech_url","https://media.example/20210302_1715_%E6%99%AE%E9%80%9A%E5%A5%B3%E5%A3%B0.wav")
                        add("format","wav")
                        add("pid","80001")
                        add("rate","16000")
                    }.build())
                    .build()).enqueue(object : Callback {
                        // A failed call has no visible effect on the screen.
                        override fun onFailure(call: Call, e: IOException) {
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // Closing the response releases its connection; the body is not read.
                            response.close()
                        }
                    })
        }
        btn2.setOnClickListener {
        }
    }
}
