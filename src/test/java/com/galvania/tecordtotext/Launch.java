/*
 * One JUnit test boots the app's launcher activity under Robolectric with frames paused. It then
 * reads commands from standard input until end of input or quit, runs each through step, and
 * prints the visible view tree, any new toasts and state hints after each command. Activities live
 * in a private stack of Entry records, which settle, open and close drive through lifecycle calls.
 * pending and away stand for another app being in front. Intents for other apps are never started;
 * pick, share and back answer or leave them.
 */
package com.galvania.tecordtotext;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The phone and its user: starts the app under Robolectric and reads one command a line from standard input (README). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class Launch {
    /**
     * One activity on the simulated back stack: its controller and instance, the entry that
     * started it, and the request code it must answer. A negative code means no result is due, and
     * stopped marks an activity hidden behind another screen.
     */
    static class Entry {
        ActivityController<? extends Activity> c;
        Activity a;
        Entry caller;
        int requestCode;
        boolean stopped;
    }

    interface Action {
        void run() throws Exception;
    }

    /**
     * The last element of stack is the top. pending is another app's request waiting for a result
     * for pendingFrom, and away is the entry stopped while another app is shown without a request.
     * toasts counts the toasts already printed.
     */
    final List<Entry> stack = new ArrayList<>();
    Application app;
    IntentForResult pending;
    Entry away;
    Entry pendingFrom;
    int toasts;

    /** Runs the host in a parent-first loader, as surefire does: exec:java's own loader would take javax.xml from android-all (native Expat). */
    public static void main(String[] args) throws Exception {
        // When the class is already under a loader whose parent is the platform loader, JUnit runs
        // directly. Otherwise the same URLs are loaded again in a new loader with the platform
        // loader as parent, and JUnitCore is called reflectively inside it.
        ClassLoader own = Launch.class.getClassLoader();
        if (!(own instanceof URLClassLoader) || own.getParent() == ClassLoader.getPlatformClassLoader()) {
            JUnitCore.main(Launch.class.getName());
            return;
        }
        ClassLoader cl = new URLClassLoader(((URLClassLoader) own).getURLs(), ClassLoader.getPlatformClassLoader());
        Thread.currentThread().setContextClassLoader(cl);
        // The cast to Object passes the array as the single String[] argument rather than
        // spreading it as varargs.
        cl.loadClass(JUnitCore.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[] {Launch.class.getName()});
    }

    @Test
    public void run() throws Exception {
        // Standard output becomes UTF-8 with autoflush, so non-ASCII view text prints correctly
        // and each line appears at once.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        TestDevice.setUp();
        // Frame callbacks run only as waitFor advances the main looper clock, 100 ms per frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent is opened with request code -1 and no caller, so no result is owed.
        step(() -> open(new IntentForResult(main, -1), null));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Blank lines are skipped, and each command is echoed with "> " before its output.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String cmd = line.trim();
            if (cmd.isEmpty()) continue;
            System.out.println("> " + cmd);
            step(() -> command(cmd));
        }
    }

    /**
     * Errors are printed, not thrown, so a failing command does not end the session.
     */
    void step(Action a) {
        try {
            a.run();
        } catch (Throwable t) {
            report(t);
        }
        // After the action, 100 ms pass. Then, for up to another second in 10 ms steps, it waits
        // while added windows still lack their first frame, so the dump shows dialogs that were
        // just opened.
        waitFor(100);
        for (int i = 0; i < 100 && windows(true).size() > windows().size(); i++) waitFor(10);
        show();
    }

    void report(Throwable t) {
        System.out.println("!! " + t);
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("!!   at " + st[i]);
        // Each cause is printed in turn with at most eight frames; the self-cause check stops the
        // simplest loop.
        if (t.getCause() != null && t.getCause() != t) report(t.getCause());
    }

    void command(String line) throws Exception {
        String[] p = line.split("\\s+", 2);
        String rest = p.length > 1 ? p[1] : "";
        // While another app is in front, touching, typing and scrolling are refused; the other
        // commands still run.
        if ((pending != null || away != null) && p[0].matches("click|long|drag|type|scroll")) {
            System.out.println("(another app is open and covers the app: back returns to it)");
        } else if (p[0].equals("click") || p[0].equals("long")) {
            // A trailing number picks the nth match from 0, so "click ok 2" presses the third view
            // named ok. A lone number such as "click 2" is a name, not an index.
            int sp = rest.lastIndexOf(' ');
            boolean numbered = sp > 0 && rest.substring(sp + 1).matches("\\d+");
            press(find(numbered ? rest.substring(0, sp).trim() : rest, numbered ? Integer.parseInt(rest.substring(sp + 1)) : 0), p[0].equals("long"));
        } else if (p[0].equals("type")) {
            String[] q = rest.split("\\s+", 2);
            TextView v = (TextView) find(q[0], 0);
            v.requestFocus();
            String t = q.length > 1 ? q[1] : "";
            // A literal backslash-n at the end is stripped and sent as an Enter key press after
            // the text is set, as in "type search hello\n".
            boolean enter = t.endsWith("\\n");
            v.setText(enter ? t.substring(0, t.length() - 2) : t);
            // Puts the caret at the end, where typing would leave it.
            if (v instanceof EditText) ((EditText) v).setSelection(v.getText().length());
            if (enter) for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) v.dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_ENTER));
        } else if (p[0].equals("back")) {
            back();
        } else if (p[0].equals("wait")) {
            waitFor(Long.parseLong(rest));
        } else if (p[0].equals("pick")) {
            pick(new File(rest).getAbsoluteFile());
        } else if (p[0].equals("share")) {
            share(new File(rest).getAbsoluteFile());
        } else if (p[0].equals("mic")) {
            TestDevice.mic(new File(rest));
        } else if (p[0].equals("scroll")) {
            String[] q = rest.split("\\s+");
            View v = find(q[0], 0);
            // Without PX, the view scrolls by its own height.
            v.scrollBy(0, q.length > 1 ? Integer.parseInt(q[1]) : v.getHeight());
        } else if (p[0].equals("drag")) {
            String[] q = rest.split("\\s+");
            // An index is read only when four words follow, as in "drag seek 1 0.1,0.5 0.9,0.5";
            // with three words, the first match is used.
            drag(find(q[0], q.length > 3 ? Integer.parseInt(q[1]) : 0), q[q.length - 2], q[q.length - 1]);
        } else {
            System.out.println("commands: click ID [N], long ID [N], type ID TEXT, scroll ID [PX], drag ID [N] X,Y X,Y, back, wait MS, pick FILE, share FILE, mic FILE.wav, quit");
        }
    }

    /** Touches the view at one point, holds it past the long-press time, moves to the other and lets go; X,Y are fractions of the view's width and height. */
    void drag(View v, String from, String to) {
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        String[] a = from.split(","), b = to.split(",");
        // Fractions are scaled by the view size and offset by its window position, because the
        // events go to the root view.
        float x0 = at[0] + Float.parseFloat(a[0]) * v.getWidth(), y0 = at[1] + Float.parseFloat(a[1]) * v.getHeight();
        float x1 = at[0] + Float.parseFloat(b[0]) * v.getWidth(), y1 = at[1] + Float.parseFloat(b[1]) * v.getHeight();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The hold past the long-press timeout lets views that begin a drag on long press do so
        // before any move.
        waitFor(ViewConfiguration.getLongPressTimeout() + 100);
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps, 100 ms apart: going from x 10 to x 110 moves 10 px per step.
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            waitFor(100);
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Advances the clock by ms while as much real time passes, so the main looper and background threads both go on. */
    void waitFor(long ms) {
        // Each slice sleeps real time, idles the main looper for the same simulated time, and then
        // settles activity changes. The last slice may be shorter: 25 ms runs as 10, 10, 5.
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(Math.min(10, ms - t));
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
                settle();
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    /** Starts the activities the app asked for and closes those it finished. */
    void settle() throws Exception {
        // Repeats until a pass neither starts nor closes anything, since opening or closing one
        // activity can start or finish another.
        for (boolean changed = true; changed; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            // Each activity the app started opens on top of the current top entry.
            for (IntentForResult s; (s = Shadows.shadowOf(app).getNextStartedActivityForResult()) != null; changed = true) open(s, top());
            // Iterates over a copy because close removes entries from stack.
            for (Entry e : new ArrayList<>(stack)) {
                if (e.a.isFinishing()) {
                    close(e);
                    changed = true;
                }
            }
        }
    }

    Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    void open(IntentForResult s, Entry from) throws Exception {
        Intent i = s.intent;
        ComponentName cn = i.getComponent();
        ActivityInfo info = null;
        try {
            // Only components of this app that the package manager knows are started. Everything
            // else, including intents without a component, counts as another app.
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) info = app.getPackageManager().getActivityInfo(cn, 0);
        } catch (Exception e) {
            info = null;
        }
        if (info == null) {
            System.out.println("-> intent for another app: " + describe(i));
            // With a request code, the caller stays resumed and waits in pending for pick or back,
            // and a newer request replaces an older one. Without a code, the caller is paused and
            // stopped and remembered as away.
            if (s.requestCode >= 0) {
                pending = s;
                pendingFrom = from;
            } else if (from != null && !from.stopped) {
                focus(from.c, false).pause().stop();
                from.stopped = true;
                away = from;
            }
            return;
        }
        int f = i.getFlags();
        // CLEAR_TASK finishes every entry and settles first, so the new activity starts on an
        // empty stack.
        if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : stack) e.a.finish();
            settle();
        }
        Entry same = null;
        // The last live match, the one nearest the top, is the candidate for reuse.
        for (Entry e : stack) if (e.a.getClass().getName().equals(cn.getClassName()) && !e.a.isFinishing()) same = e;
        int mode = info.launchMode;
        // An existing instance is reused for CLEAR_TOP, singleTask and singleInstance, and for
        // singleTop only when it is on top. Entries above it are finished first. A stopped
        // instance is restarted; a running one is paused, given the intent and resumed.
        if (same != null && ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || same == top() && (mode == ActivityInfo.LAUNCH_SINGLE_TOP || (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0))) {
            for (Entry e : stack.subList(stack.indexOf(same) + 1, stack.size())) e.a.finish();
            settle();
            if (same.stopped) focus(same.c.newIntent(i).restart().resume(), true);
            else same.c.pause().newIntent(i).resume();
            same.stopped = false;
            return;
        }
        // The caller is paused before the new activity is set up and stopped only afterwards,
        // matching the lifecycle order on a device.
        if (from != null && !from.stopped) focus(from.c, false).pause();
        Entry e = new Entry();
        e.caller = from;
        e.requestCode = s.requestCode;
        e.c = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), i).setup();
        focus(e.c, true);
        e.a = e.c.get();
        stack.add(e);
        // Opening an activity of the app ends any away state, since the app is in front again.
        away = null;
        if (from != null && !from.stopped) {
            from.c.stop();
            from.stopped = true;
        }
    }

    /** The window of the activity on top has the focus (HomeActivity refreshes its 我的 page on it); a window not shown has none to change. */
    static ActivityController<? extends Activity> focus(ActivityController<? extends Activity> c, boolean has) {
        if (c.get().getWindow().getDecorView().isAttachedToWindow()) c.windowFocusChanged(has);
        return c;
    }

    /** Closes a finished activity as a phone does: pause it, hand its result back, bring back the one below, then stop and destroy it. */
    void close(Entry e) {
        boolean wasTop = e == top();
        stack.remove(e);
        try {
            if (!e.stopped) e.c.pause();
            // A result is delivered only for a result request whose caller is still on the stack,
            // and before the entry below resumes.
            if (e.requestCode >= 0 && stack.contains(e.caller)) {
                Shadows.shadowOf(e.caller.a).callOnActivityResult(e.requestCode, Shadows.shadowOf(e.a).getResultCode(), Shadows.shadowOf(e.a).getResultIntent());
            }
            Entry t = top();
            // Only closing the top entry brings back the one below; closing a buried entry leaves
            // the top as it is.
            if (wasTop && t != null && t.stopped) {
                focus(t.c.restart().resume(), true);
                t.stopped = false;
            }
            if (!e.stopped) e.c.stop();
            e.c.destroy();
        } catch (Throwable t) {
            report(t);
        }
        // Keeps a waiting request or an away state from pointing at a destroyed activity.
        if (pendingFrom == e) pending = null;
        if (away == e) away = null;
    }

    void back() {
        List<View> w = windows();
        // Back first cancels another app's request with no data. Failing that, it returns from an
        // away app. Otherwise it sends Back down and up to the topmost window, so a dialog or
        // popup receives it before the activity.
        if (pending != null) {
            answer(Activity.RESULT_CANCELED, null);
        } else if (away != null) {
            focus(away.c.restart().resume(), true);
            away.stopped = false;
            away = null;
        } else if (!w.isEmpty()) {
            w.get(w.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            w.get(w.size() - 1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Answers the other app's pending request with the file: PictureSelector's LocalMedia list, or the file's Uri. */
    void pick(File f) {
        // A pick needs a waiting request and an existing file.
        if (pending == null || !f.isFile()) throw new IllegalStateException(pending == null ? "nothing asks for a file" : "no file " + f);
        Intent data = new Intent().setData(Uri.fromFile(f)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ComponentName cn = pending.intent.getComponent();
        // For PictureSelector screens, the result is a one-item LocalMedia list with path, MIME
        // type, size and a duration of at least 0. Other apps get the file Uri as data.
        if (cn != null && cn.getClassName().startsWith("com.luck.picture.lib.")) {
            LocalMedia m = new LocalMedia();
            m.setPath(f.getPath());
            m.setRealPath(f.getPath());
            m.setMimeType(TestDevice.mime(f));
            m.setDuration(Math.max(0, TestDevice.duration(f)));
            m.setSize(f.length());
            data = PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(m)));
        }
        answer(Activity.RESULT_OK, data);
    }

    /** A file manager's share sheet: ACTION_SEND with the file's content uri and MIME type, to the activity the manifest names. */
    void share(File f) throws Exception {
        if (!f.isFile()) throw new IllegalStateException("no file " + f);
        // setPackage limits resolution to this app, and the first matching activity receives the
        // share.
        Intent send = new Intent(Intent.ACTION_SEND).setType(TestDevice.mime(f)).putExtra(Intent.EXTRA_STREAM, TestDevice.contentUri(f))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setPackage(app.getPackageName());
        List<ResolveInfo> to = app.getPackageManager().queryIntentActivities(send, 0);
        if (to.isEmpty()) throw new IllegalStateException("the app takes no " + send.getType());
        send.setComponent(new ComponentName(app.getPackageName(), to.get(0).activityInfo.name));
        // A share arrives from outside, so it drops any waiting request and away state and opens
        // with no caller and no result due.
        pending = null;
        away = null;
        open(new IntentForResult(send, -1), null);
    }

    void answer(int code, Intent data) {
        // Callers check pending first. The result reaches the caller only if it is still on the
        // stack.
        int requestCode = pending.requestCode;
        pending = null;
        if (stack.contains(pendingFrom)) Shadows.shadowOf(pendingFrom.a).callOnActivityResult(requestCode, code, data);
    }

    static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(i.toString());
        // Appends the data and extras to Intent.toString, describing nested Intent extras
        // recursively inside brackets.
        if (i.getData() != null) sb.append(" data=").append(i.getDataString());
        Bundle b = i.getExtras();
        if (b != null) {
            for (String k : b.keySet()) sb.append(" ").append(k).append("=").append(b.get(k) instanceof Intent ? "[" + describe((Intent) b.get(k)) + "]" : b.get(k));
        }
        return sb.toString();
    }

    /** The top activity's window and, above it, the dialogs and popups it shows. */
    List<View> windows() {
        return windows(false);
    }

    /** With unattached, also the windows the app has added that wait for their first frame to be drawn. */
    List<View> windows(boolean unattached) {
        List<View> w = new ArrayList<>();
        // Returns an empty list when no activity is open.
        if (top() == null) return w;
        w.add(top().a.getWindow().getDecorView());
        for (View r : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Skips duplicates, invisible roots, roots not yet attached unless unattached is set,
            // and roots whose context class is DecorContext.
            if (w.contains(r) || r.getVisibility() != View.VISIBLE || !r.isAttachedToWindow() && !unattached
                    || r.getContext().getClass().getSimpleName().equals("DecorContext")) continue;
            Context c = r.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (!(c instanceof Activity) || c == top().a) w.add(r);
        }
        return w;
    }

    void show() {
        TestDevice.registerMedia();
        List<View> w = windows();
        if (w.isEmpty()) System.out.println("== no activity: the app is closed");
        for (View r : w) {
            // The first window is named after the top activity; any other DecorView prints as a
            // dialog, and any other root as a popup.
            System.out.println("== " + (r == w.get(0) ? top().a.getClass().getSimpleName() : r.getClass().getSimpleName().equals("DecorView") ? "dialog" : "popup"));
            dump(r, 0, new HashMap<>());
        }
        List<Toast> ts = Shadows.shadowOf(app).getShownToasts();
        // toasts remembers how many toasts have been printed, so each one appears once.
        for (; toasts < ts.size(); toasts++) System.out.println("toast: " + toastText(ts.get(toasts)));
        if (pending != null) System.out.println("(the other app waits: pick FILE, or back)");
        else if (away != null) System.out.println("(another app is open: back returns to the app)");
    }

    static String toastText(Toast t) {
        // A toast with a custom view is read by gathering its TextViews. Otherwise the text field
        // of Robolectric's shadow is read by reflection, giving "?" if that field is absent.
        if (t.getView() != null) {
            StringBuilder sb = new StringBuilder();
            texts(t.getView(), sb);
            return sb.toString().trim();
        }
        try {
            Field f = ShadowToast.class.getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(Shadow.extract(t)));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        for (View c : children(v)) texts(c, sb);
    }

    static String idName(View v) {
        try {
            // Ids with a top byte of 0 are generated at runtime and have no resource entry, so
            // they count as unnamed.
            return v.getId() == View.NO_ID || v.getId() >>> 24 == 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    static String text(View v) {
        String s = null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text shows in quotes, and empty text falls back to the hint. Checkable buttons get
            // [x] or [ ], determinate progress bars show progress/max, and newlines are escaped so
            // each view stays on one line.
            s = t.getText().length() > 0 ? "\"" + t.getText() + "\"" : t.getHint() != null && t.getHint().length() > 0 ? "hint \"" + t.getHint() + "\"" : null;
            if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + (s == null ? "" : s);
        } else if (v instanceof WebView) {
            s = "page " + Shadows.shadowOf((WebView) v).getLastLoadedUrl();
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            s = ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
        }
        if (s != null && !v.isEnabled()) s += " (disabled)";
        return s == null ? null : s.replace("\n", "\\n");
    }

    /** Visible children, leaving out those beside the parent's width (a pager's other pages). */
    static List<View> children(View v) {
        List<View> out = new ArrayList<>();
        ViewGroup g = v instanceof ViewGroup ? (ViewGroup) v : null;
        for (int i = 0; g != null && i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // x is the left edge of what the parent shows: the current page for a ViewPager,
            // otherwise its scroll offset. A child is kept if it overlaps that span; page 2 of a
            // 360 px pager spans 720 to 1080. Unmeasured parents and WebViews skip the overlap
            // test.
            int x = g instanceof ViewPager ? ((ViewPager) g).getCurrentItem() * g.getWidth() : g.getScrollX();
            if (c.getVisibility() == View.VISIBLE && (g.getWidth() == 0 || c instanceof WebView || c.getRight() > x && c.getLeft() < x + g.getWidth())) out.add(c);
        }
        return out;
    }

    /** Prints "id Class text" a line, indented; the second and later views with one id get their number (from 0). */
    static void dump(View v, int depth, Map<String, Integer> seen) {
        String id = idName(v), text = text(v);
        // Views with neither an id nor text print nothing and add no indentation, so their
        // children appear at the same depth.
        if (id != null || text != null) {
            // seen counts ids within one window in the same order collect walks, so the first ok
            // prints plain and the next prints "ok 1", which is the index find takes.
            int n = id == null ? 0 : seen.merge(id, 1, Integer::sum) - 1;
            System.out.println(new String(new char[depth * 2]).replace('\0', ' ') + (id == null ? "-" : id + (n > 0 ? " " + n : ""))
                    + " " + v.getClass().getSimpleName() + (text != null ? " " + text : ""));
            depth++;
        }
        for (View c : children(v)) dump(c, depth, seen);
    }

    static void collect(View v, String name, boolean byText, List<View> out) {
        if (byText ? v instanceof TextView && ((TextView) v).getText().toString().equals(name) : name.equals(idName(v))) out.add(v);
        for (View c : children(v)) collect(c, name, byText, out);
    }

    /** The nth visible view with this id (or, failing that, this text), in the topmost window that has it. */
    View find(String name, int n) {
        List<View> w = windows();
        // Ids are searched in every window from the top down before any text match, so an id match
        // always wins over equal text.
        for (boolean byText : new boolean[] {false, true}) {
            for (int k = w.size() - 1; k >= 0; k--) {
                List<View> found = new ArrayList<>();
                collect(w.get(k), name, byText, found);
                // n counts within one window; a window with too few matches is passed over for the
                // one below it.
                if (found.size() > n) return found.get(n);
            }
        }
        throw new IllegalArgumentException("no visible view " + name + (n > 0 ? " " + n : ""));
    }

    static boolean pressable(View t, boolean longPress) {
        return longPress ? t.isLongClickable() : t.hasOnClickListeners() || t.isClickable();
    }

    /** A tap lands on the view or the nearest ancestor that takes it (a list row goes to its AdapterView). */
    void press(View v, boolean longPress) {
        View t = v;
        while (!pressable(t, longPress) && t.getParent() instanceof View && !(t.getParent() instanceof AdapterView)) t = (View) t.getParent();
        // A list row that takes no press itself becomes an item click or, for a long press, a call
        // to the long-click listener if one is set.
        if (!pressable(t, longPress) && t.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) t.getParent();
            int pos = list.getPositionForView(t);
            if (!longPress) list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
            else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, t, pos, list.getItemIdAtPosition(pos));
        } else if (!(pressable(t, longPress) ? t : v).isEnabled()) {
            System.out.println("(disabled: nothing happens)");
        } else if (longPress) {
            (pressable(t, true) ? t : v).performLongClick();
        } else {
            (pressable(t, false) ? t : v).performClick();
        }
    }
}
