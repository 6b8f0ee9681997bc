/*
 * Drives the waveform, trim, split and crop views without inflating a layout. Each view is built
 * from the Application context, measured and laid out at 1000×200 px, and then fed synthetic
 * touches and cursor updates. Listener callbacks are collected into lists, and only the last entry
 * is checked after each drag. In the trim test the drags run in order, and each later step relies
 * on the thumb positions the earlier ones left.
 */
package com.galvania.tecordtotext.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galvania.tecordtotext.view.AudioEditView;
import com.galvania.tecordtotext.view.AudioEditView2;
import com.galvania.tecordtotext.view.CropImageView;
import com.galvania.tecordtotext.view.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEditViewTest {

    /**
     * An exact 1000×200 size makes pixel positions map to times predictably; the assertions allow
     * about 100 ms of slack around a linear pixel-to-time mapping over the 1000 px width.
     */
    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 200);
    }

    /**
     * One DOWN, one MOVE and one UP at y=50, 10 ms apart, so the view sees a single jump from
     * fromX to toX with no intermediate positions.
     */
    private static void drag(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void waveViewMadeInCodeStartsBeforeItsLayout() {
        // start() runs before any measure or layout. The test passes if start, draw and pause
        // complete without throwing and the state ends as Pause.
        WaveView wave = new WaveView(RuntimeEnvironment.getApplication());
        wave.start();
        layout(wave);
        wave.draw(new Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)));
        wave.pause();
        assertEquals(WaveView.WaveViewState.Pause, wave.getState());
    }

    @Test
    public void trimViewMovesThumbsAndCursor() {
        Application app = RuntimeEnvironment.getApplication();
        AudioEditView view = new AudioEditView(app);
        layout(view);
        List<AudioEditView.ScrollInfo> thumbs = new ArrayList<>();
        List<AudioEditView.ScrollInfo> cursors = new ArrayList<>();
        view.setOnScrollListener(new AudioEditView.OnScrollListener() {
            @Override
            public void onScrollThumb(AudioEditView.ScrollInfo info) {
                thumbs.add(info);
            }

            @Override
            public void onScrollCursor(AudioEditView.ScrollInfo info) {
                cursors.add(info);
            }
        });
        // Set after the listener is attached; the drags below turn pixels into milliseconds
        // against this 10 000 ms.
        view.setDuration(10_000);

        // start thumb sits at the left end of the track: drag it to the middle
        drag(view, 10, 500);
        AudioEditView.ScrollInfo last = thumbs.get(thumbs.size() - 1);
        // Dragging from x=10 to x=500 moves the start to about 500/1000 × 10 000 = 5000 ms,
        // checked within 100 ms.
        assertTrue(last.toString(), Math.abs(last.getStartTime() - 5000) < 100);
        // The end thumb was not touched, so the end time stays at the full duration.
        assertEquals(10_000, last.getEndTime());
        assertTrue(last.getStartPx() < last.getEndPx());

        // end thumb at the right end: drag it left
        drag(view, 990, 750);
        last = thumbs.get(thumbs.size() - 1);
        // Dragging the end thumb from 990 to 750 gives 750/1000 × 10 000 ≈ 7500 ms.
        assertTrue(last.toString(), Math.abs(last.getEndTime() - 7500) < 100);

        // a touch between the thumbs moves the cursor
        drag(view, 600, 650);
        AudioEditView.ScrollInfo cursor = cursors.get(cursors.size() - 1);
        // x=600 lies between the start thumb (about 500) and the end thumb (about 750), so the
        // touch moves the cursor, whose time must fall strictly inside the trimmed range.
        assertTrue(cursor.toString(), cursor.getIndexTime() > last.getStartTime() && cursor.getIndexTime() < last.getEndTime());

        // playback reaching the end thumb reports through onScrollThumb
        int before = thumbs.size();
        // 7000 ms is still before the end thumb at about 7500 ms, so no thumb callback fires. 8000
        // ms passes it, and exactly one fires with the cursor at or beyond the end pixel.
        view.updateCursor(7000);
        assertEquals(before, thumbs.size());
        view.updateCursor(8000);
        assertEquals(before + 1, thumbs.size());
        last = thumbs.get(thumbs.size() - 1);
        assertTrue(last.getIndexPx() >= last.getEndPx());
    }

    @Test
    public void splitViewHasOneCursor() {
        // AudioEditView2 has only a cursor. The same 10→500 drag sends no thumb event and moves
        // the cursor to about 500/1000 × 4000 = 2000 ms, while the range stays the full 0–4000.
        AudioEditView2 view = new AudioEditView2(RuntimeEnvironment.getApplication());
        layout(view);
        List<AudioEditView2.ScrollInfo> cursors = new ArrayList<>();
        List<AudioEditView2.ScrollInfo> thumbs = new ArrayList<>();
        view.setOnScrollListener(new AudioEditView2.OnScrollListener() {
            @Override
            public void onScrollThumb(AudioEditView2.ScrollInfo info) {
                thumbs.add(info);
            }

            @Override
            public void onScrollCursor(AudioEditView2.ScrollInfo info) {
                cursors.add(info);
            }
        });
        view.setDuration(4000);
        drag(view, 10, 500);
        assertTrue(thumbs.isEmpty());
        AudioEditView2.ScrollInfo c = cursors.get(cursors.size() - 1);
        assertTrue(c.toString(), Math.abs(c.getIndexTime() - 2000) < 50);
        assertEquals(0, c.getStartTime());
        assertEquals(4000, c.getEndTime());
        // A cursor update that reaches the end of the duration is the one case here that reports
        // through onScrollThumb.
        view.updateCursor(4000);
        assertEquals(1, thumbs.size());
    }

    @Test
    public void cropViewCropsTheWholeImage() {
        // canRightCrop is false before any image is set. After setImageToCrop2, the default crop
        // covers the whole 120×80 bitmap, so crop() returns the same size and the fill colour at
        // the centre.
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        assertEquals(false, view.canRightCrop());
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        view.setImageToCrop2(bitmap);
        assertTrue(view.canRightCrop());
        Bitmap crop = view.crop();
        assertEquals(120, crop.getWidth());
        assertEquals(80, crop.getHeight());
        assertEquals(0xFF336699, crop.getPixel(60, 40));
    }
}
