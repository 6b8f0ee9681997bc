/*
 * Checks BaiduApi.translation against the server that setUp starts: a two-line Chinese text must
 * come back as its source lines plus one English result per line, delivered on the main looper,
 * and an empty text must reach the error callback with the server's error code. The callbacks only
 * store into AtomicReferences, and every assertion runs afterwards on the test thread, once await
 * has seen a value.
 */
package com.galvania.tecordtotext.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.galvania.tecordtotext.https.BaiduApi;
import com.galvania.tecordtotext.standin.ServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

/** BaiduApi's translation, answered by the stand-in; callbacks come on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class BaiduApiTest {
    @Before
    public void setUp() {
        ServerStandIn.start();
    }

    /**
     * Polls at most 400 times with 25 ms sleeps, about 10 s. Each round idles the main looper,
     * because Robolectric runs the test on the main thread and callbacks posted there run only
     * when it is idled.
     */
    private static void await(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 400 && ref.get() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("no callback", ref.get());
    }

    @Test
    public void translatesEachLine() throws Exception {
        AtomicReference<String[][]> result = new AtomicReference<>();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        BaiduApi.INSTANCE.translation("你好\n今天天气很好", "zh", "en", (src, dst) -> {
            // Recorded here but asserted only after await, on the test thread.
            onMain.set(Looper.myLooper() == Looper.getMainLooper());
            result.set(new String[][]{src, dst});
            return Unit.INSTANCE;
        }, error -> {
            // The error path also fills result, so await returns at once and the array assertions
            // fail showing the error text instead of timing out.
            result.set(new String[][]{{"error"}, {error}});
            return Unit.INSTANCE;
        });
        await(result);
        assertArrayEquals(new String[]{"你好", "今天天气很好"}, result.get()[0]);
        assertArrayEquals(new String[]{"[en] 你好", "[en] 今天天气很好"}, result.get()[1]);
        assertTrue(onMain.get());
    }

    @Test
    public void errorGoesToOnError() throws Exception {
        AtomicReference<String> error = new AtomicReference<>();
        // If the success callback runs, the value becomes "success", so the equality below fails
        // rather than await timing out.
        BaiduApi.INSTANCE.translation("", "zh", "en", (src, dst) -> {
            error.set("success");
            return Unit.INSTANCE;
        }, msg -> {
            error.set(msg);
            return Unit.INSTANCE;
        });
        await(error);
        assertEquals("PARAM_FROM_TO_OR_Q_EMPTY", error.get());
    }
}
