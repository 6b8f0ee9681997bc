/*
 * Sends requests to one fixed API endpoint and downloads files over OkHttp, reporting each outcome
 * through RequestCallback. getData builds a signed POST form: it joins the request values in
 * sorted order, puts a key, a timestamp, a nonce and the service name in front, hashes the result
 * and adds those fields to the form. upFileInfo, queryFile and deleteFile build plain GET query
 * strings that name a service, and downloadFile streams a response body into a local file. Every
 * call is asynchronous and creates its own OkHttpClient, and callbacks arrive on an OkHttp worker
 * thread rather than the caller's thread.
 */
package com.galvania.tecordtotext.utils;

import android.net.Uri;

import com.elmemex.base.util.LogUtils;
import com.elmemex.base.util.MD5Utlis;
import com.elmemex.base.util.maputils.MapUtils;
import com.galvania.tecordtotext.db.FileBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * <pre>
 *    desc   : 网络请求
 * </pre>
 */
@SuppressWarnings("unused")
public class HttpUtils {


    /**
     * 自己封装的OKhttp post请求方法
     *
     * @param data     发送的数据主体
     * @param service  服务名
     * @param callback 回调
     */
    public static void getData(Map<String, String> data, String service, final RequestCallback callback) {

        // 签名：密钥 + 时间戳 + 随机数 + 服务名 + 按值排序后的参数值拼接，再取md5
        String timestamp = String.valueOf(System.currentTimeMillis());
        // Math.random is in [0, 1), so nonce ranges from 0 to 9999; a draw of 0.12345 gives 1234.
        int nonce = (int) (Math.random() * 10000);
        StringBuilder valueString = new StringBuilder();
        // Only values enter the signature, in the iteration order of the map returned by
        // MapUtils.sortMapByValue. With values "x" and "y" in that order, the value string is
        // "xy".
        Map<String, String> myData = MapUtils.sortMapByValue(data);
        if (myData != null) {
            for (Map.Entry<String, String> entry : myData.entrySet()) {
                valueString.append(entry.getValue());
            }
        }
        String key = "YOUR_SIGN_KEY";
        // The signed text is key, then the millisecond timestamp, then the nonce (for example
        // "1234"), then the service name, then the value string (for example "xy"), joined with no
        // separators.
        String signSource = key + timestamp + nonce + service + valueString;
        // The log line shows the signed text without the key prefix.
        LogUtils.INSTANCE.e("拼接的字符串--------------->", timestamp + nonce + service + valueString);
        String signature = MD5Utlis.md5(signSource);

        // timestamp, nonce, signature and service go into the same map only after hashing, so they
        // are sent in the form but are not among the hashed values. A caller entry with one of
        // these names is overwritten.
        myData.put("timestamp", timestamp);
        myData.put("nonce", nonce + "");
        myData.put("signature", signature);
        myData.put("service", service);


        OkHttpClient okHttpClient = new OkHttpClient();
        FormBody.Builder builder = new FormBody.Builder();
        StringBuilder dataBuilder = new StringBuilder();
        if (myData != null) {
            for (Map.Entry<String, String> entry : myData.entrySet()) {
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                builder.add(entry.getKey(), entry.getValue());
                dataBuilder.append(entry.getKey() + "=" + entry.getValue() + "&");
            }
        }
        // The trailing "&" is cut off to form a query string that is used only for the log line.
        // The request itself sends the same pairs as a form body.
        String query = dataBuilder.substring(0, dataBuilder.lastIndexOf("&"));
        LogUtils.INSTANCE.e("请求的网址为------------------>http://api.example/api.php?" + query);
        FormBody formBody = builder.build();
        final Request request = new Request.Builder()
                .url("http://api.example/api.php")
                .post(formBody)
                .build();
        Call call = okHttpClient.newCall(request);

        //异步请求数据
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failures pass an empty message together with the IOException.
                callback.onFailure("", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status is reported as "Not Found" with a null exception, whatever
                // the actual code. string() reads the whole body into memory.
                if (response.isSuccessful()) {
                    String str = response.body().string();
                    callback.onSuccess(str);
                } else {
                    callback.onFailure("Not Found", null);
                }
            }
        });
    }

    /**
     * @param userId   用户id
     * @param fileBean 文件对象
     * @param callback 回调接口
     */
    public static void upFileInfo(int userId, FileBean fileBean, final RequestCallback callback) {


        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append("http://api.example/api.php").append("?");
        // The file name and address are escaped with Uri.encode, while the user id, file size and
        // service name are appended as they are.
        dataBuilder.append("user_id=").append(userId).append("&file_name=").append(Uri.encode(fileBean.getFile_name()))
                .append("&file_address=").append(Uri.encode(fileBean.getUrl())).append("&file_size=").append(fileBean.getFile_size()).append("&service=").append("passport.uploadFile");

        // Unlike getData, this request carries no timestamp, nonce or signature fields.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(dataBuilder.toString())
                .get()
                .build();
        Call call = okHttpClient.newCall(request);

        //异步请求数据
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure("", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String str = response.body().string();
                    callback.onSuccess(str);
                } else {
                    callback.onFailure("Not Found", null);
                }
            }
        });
    }

    /**
     * @param userId   用户id
     * @param callback 回调接口
     */
    public static void queryFile(int userId, final RequestCallback callback) {

        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append("http://api.example/api.php").append("?");
        // Only the user id and service name are sent, as an unsigned GET.
        dataBuilder.append("user_id=").append(userId).append("&service=").append("passport.queryFile");

        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(dataBuilder.toString())
                .get()
                .build();
        Call call = okHttpClient.newCall(request);

        //异步请求数据
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure("", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String str = response.body().string();
                    callback.onSuccess(str);
                } else {
                    callback.onFailure("Not Found", null);
                }
            }
        });
    }


    /**
     * @param ids 文件id,多个以逗号分隔
     */
    public static void deleteFile(String ids, final RequestCallback callback) {
        StringBuilder dataBuilder = new StringBuilder();

        dataBuilder.append("http://api.example/api.php").append("?");
        // ids go into the URL unescaped, so the comma-separated list must hold only characters
        // that are valid in a query.
        dataBuilder.append("ids=").append(ids).append("&service=").append("passport.deleteFile");
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(dataBuilder.toString())
                .get()
                .build();
        Call call = okHttpClient.newCall(request);

        //异步请求数据
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure("", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String str = response.body().string();
                    callback.onSuccess(str);
                } else {
                    callback.onFailure("Not Found", null);
                }
            }
        });
    }

    /**
     * 文件下载
     *
     * @param srcUrl   下载源url
     * @param strPath  下载到本地的路径信息
     * @param callback 下载回调
     */
    public static void downloadFile(String srcUrl, final String strPath, final HttpUtils.RequestCallback callback) {
        // The start time is kept only to log the elapsed time after a successful download.
        final long startTime = System.currentTimeMillis();
        LogUtils.INSTANCE.i("DOWNLOAD", "startTime=" + startTime);
        OkHttpClient okHttpClient = new OkHttpClient();
        // No method is set, so OkHttp sends a GET.
        final Request request = new Request.Builder()
                .url(srcUrl)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onFailure("download failed", e);
                LogUtils.INSTANCE.i("DOWNLOAD", "download failed");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An unsuccessful status closes the response to release the connection and reports
                // failure with a null exception.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.onFailure("download failed", null);
                    return;
                }
                InputStream is = null;
                // The body is copied in 2048-byte chunks, so the file never has to fit in memory.
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    final long total = response.body().contentLength();
                    File file = new File(strPath);
                    // FileOutputStream overwrites any existing file at strPath and throws when its
                    // folder is missing; that exception reaches the catch and onFailure.
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // onSuccess receives a fixed text, not the path, and runs before the streams
                    // are closed in finally. An exception thrown inside the callback lands in the
                    // catch below and also fires onFailure.
                    callback.onSuccess("download success");
                    LogUtils.INSTANCE.i("DOWNLOAD", "download success");
                    final long endTime = System.currentTimeMillis() - startTime;
                    LogUtils.INSTANCE.i("DOWNLOAD", "totalTime=" + endTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure("download failed", e);
                    LogUtils.INSTANCE.i("DOWNLOAD", "download failed");
                } finally {
                    // Each stream closes in its own try, so a failure closing the input still lets
                    // the output close.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Result contract for every request here. onSuccess receives the body text, or a fixed message
     * for downloads. onFailure receives "", "Not Found" or "download failed", with an exception
     * that is null for HTTP status failures.
     */
    public interface RequestCallback {
        void onFailure(String msg, Exception e);

        void onSuccess(String response);
    }
}
