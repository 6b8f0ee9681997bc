/*
 * Checks ShareUtils under Robolectric, where WeChat and QQ are not installed. The WeChat and QQ
 * calls are expected to show a toast naming the missing client. The text and file shares must
 * start an ACTION_CHOOSER intent wrapping an ACTION_SEND intent, which the test reads from the
 * shadow activity's next started activity. For a file, the wrapped intent must carry a
 * FileProvider content URI, the audio MIME type and a read grant.
 */
package com.galvania.tecordtotext.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.galvania.tecordtotext.utils.ShareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** ShareUtils: no WeChat or QQ on this device, the system share sheet for text and files. */
@RunWith(RobolectricTestRunner.class)
// the WeChat SDK's classes carry no stack-map frames; Robolectric's instrumentation rewrites them so the JVM loads them
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class ShareUtilsTest {
    @Test
    public void shares() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ShareUtils.INSTANCE.shareTextToWX(activity, "http://tecordtotext.bj.bcebos.com/a.mp3");
        // Runs anything posted to the main looper before the latest toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        ShareUtils.INSTANCE.shareTextToQQ(activity, "http://tecordtotext.bj.bcebos.com/a.mp3");
        ShadowLooper.idleMainLooper();
        assertEquals("您的设备未安装QQ客户端", ShadowToast.getTextOfLatestToast());

        ShareUtils.INSTANCE.shareTextToAll(activity, "你好");
        // getNextStartedActivity removes the intent it returns, so the call after the file share
        // sees that share's chooser and not this one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("你好", send.getStringExtra(Intent.EXTRA_TEXT));

        // The file holds 44 zero bytes, the size of a WAV header.
        File file = new File(Environment.getExternalStorageDirectory(), "录音/a.wav");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[44]);
        }
        ShareUtils.INSTANCE.shareFileToAll(activity, file.getPath());
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI under the app's FileProvider authority, not as a file
        // path.
        assertEquals("com.galvania.tecordtotext.fileprovider", uri.getAuthority());
        assertEquals("audio/*", send.getType());
        // Without this flag the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
