package com.galvania.tecordtotext;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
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

/** The phone and its user: starts the app under Robolectric and reads one command a line from standard input (README). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class Launch {
    static class Entry {
        ActivityController<? extends Activity> c;
        Activity a;
        Entry caller;
        int requestCode;
        boolean stopped;
    }

    final List<Entry> stack = new ArrayList<>();
    Application app;
    IntentForResult pending;
    Entry pendingFrom;
    int toasts;

    public static void main(String[] args) {
        JUnitCore.main(Launch.class.getName());
    }

    @Test
    public void run() throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        TestDevice.setUp();
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent main = launcher != null ? launcher : new Intent(Intent.ACTION_MAIN).setClassName(app, "com.elmemex.ad.SplashActivityAD");
        step(() -> open(new IntentForResult(main, -1), null));
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            String cmd = line;
            step(() -> command(cmd));
            show();
        }
    }

    interface Action {
        void run() throws Exception;
    }

    void step(Action a) {
        try {
            a.run();
        } catch (Throwable t) {
            report(t);
        }
        waitFor(100);
    }

    void report(Throwable t) {
        System.out.println("!! " + t);
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("!!   at " + st[i]);
        if (t.getCause() != null && t.getCause() != t) report(t.getCause());
    }

    void command(String line) throws Exception {
        String[] p = line.split("\\s+", 2);
        String rest = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "click":
            case "long": {
                String[] q = rest.split("\\s+");
                boolean numbered = q.length > 1 && q[q.length - 1].matches("\\d+");
                String name = numbered ? rest.substring(0, rest.lastIndexOf(' ')).trim() : rest;
                press(find(name, numbered ? Integer.parseInt(q[q.length - 1]) : 0), p[0].equals("long"));
                break;
            }
            case "type": {
                String[] q = rest.split("\\s+", 2);
                TextView v = (TextView) find(q[0], 0);
                v.requestFocus();
                v.setText(q.length > 1 ? q[1] : "");
                if (v instanceof EditText) ((EditText) v).setSelection(v.getText().length());
                break;
            }
            case "back":
                back();
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                break;
            case "pick":
                pick(new File(rest).getAbsoluteFile());
                break;
            case "mic":
                TestDevice.mic(new File(rest));
                break;
            default:
                System.out.println("commands: click ID [N], long ID [N], type ID TEXT, back, wait MS, pick FILE, mic FILE.wav, quit");
        }
    }

    /** Advances the clock by ms while real time passes, so background threads and the main looper both go on. */
    void waitFor(long ms) {
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(Math.min(10, ms - t));
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
                settle();
            } catch (Throwable e) {
                report(e);
            }
        }
    }

    /** Starts the activities the app asked for and closes those it finished. */
    void settle() throws Exception {
        for (boolean changed = true; changed; ) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            changed = false;
            IntentForResult s;
            while ((s = Shadows.shadowOf(app).getNextStartedActivityForResult()) != null) {
                open(s, top());
                changed = true;
            }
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
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) info = app.getPackageManager().getActivityInfo(cn, 0);
        } catch (Exception e) {
            info = null;
        }
        if (info == null) {
            System.out.println("-> intent for another app: " + describe(i) + (s.requestCode >= 0 ? "  (answer with: pick FILE, or back)" : ""));
            if (s.requestCode >= 0) {
                pending = s;
                pendingFrom = from;
            }
            return;
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        int f = i.getFlags();
        if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : new ArrayList<>(stack)) e.a.finish();
            settle();
        }
        Entry same = null;
        for (Entry e : stack) if (e.a.getClass() == cls && !e.a.isFinishing()) same = e;
        boolean reuse = same != null && ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || same == top() && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0));
        if (reuse) {
            for (int k = stack.indexOf(same) + 1; k < stack.size(); k++) stack.get(k).a.finish();
            settle();
            if (same.stopped) same.c.newIntent(i).restart().resume();
            else same.c.pause().newIntent(i).resume();
            same.stopped = false;
            return;
        }
        if (from != null && !from.stopped) from.c.pause();
        Entry e = new Entry();
        e.caller = from;
        e.requestCode = s.requestCode;
        e.c = Robolectric.buildActivity(cls, i).setup();
        e.a = e.c.get();
        stack.add(e);
        if (from != null && !from.stopped) {
            from.c.stop();
            from.stopped = true;
        }
    }

    void close(Entry e) {
        boolean wasTop = e == top();
        stack.remove(e);
        try {
            if (!e.stopped) e.c.pause();
            if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                Shadows.shadowOf(e.caller.a).callOnActivityResult(e.requestCode, Shadows.shadowOf(e.a).getResultCode(), Shadows.shadowOf(e.a).getResultIntent());
            }
            Entry t = top();
            if (wasTop && t != null && t.stopped) {
                t.c.restart().resume();
                t.stopped = false;
            }
            if (!e.stopped) e.c.stop();
            e.c.destroy();
        } catch (Throwable t) {
            report(t);
        }
        if (pendingFrom == e) pending = null;
    }

    void back() {
        if (pending != null) {
            answer(Activity.RESULT_CANCELED, null);
            return;
        }
        List<View> w = windows();
        if (w.isEmpty()) return;
        View root = w.get(w.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    void pick(File f) {
        if (pending == null) throw new IllegalStateException("nothing asked for a file");
        if (!f.isFile()) throw new IllegalArgumentException("no file " + f);
        Intent data;
        if (pending.intent.getComponent() != null && pending.intent.getComponent().getClassName().startsWith("com.luck.picture.lib.")) {
            LocalMedia m = new LocalMedia();
            m.setPath(f.getPath());
            m.setRealPath(f.getPath());
            m.setMimeType(TestDevice.mime(f));
            m.setDuration(Math.max(0, TestDevice.duration(f)));
            m.setSize(f.length());
            data = PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(m)));
        } else {
            data = new Intent().setData(Uri.fromFile(f)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        answer(Activity.RESULT_OK, data);
    }

    void answer(int code, Intent data) {
        IntentForResult p = pending;
        pending = null;
        if (pendingFrom != null && stack.contains(pendingFrom)) Shadows.shadowOf(pendingFrom.a).callOnActivityResult(p.requestCode, code, data);
    }

    static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(i.toString());
        Bundle b = i.getExtras();
        if (b != null) {
            for (String k : b.keySet()) {
                Object v = b.get(k);
                sb.append(" ").append(k).append("=").append(v instanceof Intent ? "[" + describe((Intent) v) + "]" : String.valueOf(v));
            }
        }
        return sb.toString();
    }

    /** The top activity's window and, above it, the dialogs and popups it shows. */
    List<View> windows() {
        List<View> w = new ArrayList<>();
        Entry top = top();
        if (top == null) return w;
        w.add(top.a.getWindow().getDecorView());
        for (View r : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (w.contains(r) || r.getVisibility() != View.VISIBLE || !r.isAttachedToWindow()) continue;
            if (r.getContext().getClass().getSimpleName().equals("DecorContext")) continue;
            Activity a = activityOf(r.getContext());
            if (a == null || a == top.a) w.add(r);
        }
        return w;
    }

    static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    void show() {
        TestDevice.registerMedia();
        List<View> w = windows();
        if (w.isEmpty()) System.out.println("== no activity: the app is closed");
        for (View r : w) {
            System.out.println(r == w.get(0) ? "== " + top().a.getClass().getSimpleName() : "== " + (r.getClass().getSimpleName().equals("DecorView") ? "dialog" : "popup"));
            dump(r, 0, new HashMap<>());
        }
        List<Toast> ts = Shadows.shadowOf(app).getShownToasts();
        for (; toasts < ts.size(); toasts++) System.out.println("toast: " + toastText(ts.get(toasts)));
        if (pending != null) System.out.println("(the other app waits: pick FILE, or back)");
    }

    static String toastText(Toast t) {
        if (t.getView() != null) {
            StringBuilder sb = new StringBuilder();
            texts(t.getView(), sb);
            return sb.toString().trim();
        }
        try {
            Object shadow = Shadow.extract(t);
            Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(shadow));
        } catch (Exception e) {
            return "?";
        }
    }

    static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    static String text(View v) {
        String s = null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s = t.getText().length() > 0 ? "\"" + t.getText() + "\"" : t.getHint() != null && t.getHint().length() > 0 ? "hint \"" + t.getHint() + "\"" : null;
            if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + (s == null ? "" : s);
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            s = ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
        }
        if (s != null && !v.isEnabled()) s += " (disabled)";
        return s == null ? null : s.replace("\n", "\\n");
    }

    /** Visible children, leaving out a ViewPager's pages other than the current one. */
    static List<View> children(View v) {
        List<View> out = new ArrayList<>();
        if (!(v instanceof ViewGroup)) return out;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c.getVisibility() != View.VISIBLE) continue;
            int page = g instanceof ViewPager ? ((ViewPager) g).getCurrentItem() * g.getWidth() : 0;
            if (g instanceof ViewPager && (c.getLeft() < page || c.getLeft() >= page + g.getWidth())) continue;
            out.add(c);
        }
        return out;
    }

    void dump(View v, int depth, Map<String, Integer> seen) {
        String id = idName(v), text = text(v);
        boolean shown = id != null || text != null;
        if (shown) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) sb.append("  ");
            if (id != null) {
                int n = seen.merge(id, 1, Integer::sum) - 1;
                sb.append(id).append(n > 0 ? " " + n : "");
            } else {
                sb.append("-");
            }
            sb.append(" ").append(v.getClass().getSimpleName()).append(text != null ? " " + text : "");
            System.out.println(sb);
        }
        for (View c : children(v)) dump(c, depth + (shown ? 1 : 0), seen);
    }

    static void collect(View v, String name, boolean byText, List<View> out) {
        if (byText ? v instanceof TextView && ((TextView) v).getText().toString().equals(name) : name.equals(idName(v))) out.add(v);
        for (View c : children(v)) collect(c, name, byText, out);
    }

    /** The nth visible view with this id (or, failing that, this text), in the topmost window that has it. */
    View find(String name, int n) {
        List<View> w = windows();
        for (boolean byText : new boolean[] {false, true}) {
            for (int k = w.size() - 1; k >= 0; k--) {
                List<View> found = new ArrayList<>();
                collect(w.get(k), name, byText, found);
                if (found.size() > n) return found.get(n);
            }
        }
        throw new IllegalArgumentException("no visible view " + name + (n > 0 ? " " + n : ""));
    }

    void press(View v, boolean longPress) {
        View t = v;
        while (!(longPress ? t.isLongClickable() : t.hasOnClickListeners() || t.isClickable()) && t.getParent() instanceof View
                && !(t.getParent() instanceof AdapterView)) {
            t = (View) t.getParent();
        }
        if (t.getParent() instanceof AdapterView && !(longPress ? t.isLongClickable() : t.hasOnClickListeners() || t.isClickable())) {
            AdapterView<?> list = (AdapterView<?>) t.getParent();
            int pos = list.getPositionForView(t);
            if (!longPress) list.performItemClick(t, pos, list.getItemIdAtPosition(pos));
            else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, t, pos, list.getItemIdAtPosition(pos));
            return;
        }
        if (!(longPress ? t.isLongClickable() : t.hasOnClickListeners() || t.isClickable())) t = v;
        if (!t.isEnabled()) {
            System.out.println("(disabled: nothing happens)");
            return;
        }
        if (longPress) t.performLongClick();
        else t.performClick();
    }
}
