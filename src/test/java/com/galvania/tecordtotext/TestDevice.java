/*
 * Builds a simulated phone for Robolectric tests of the app. storage() points the shadowed
 * external storage at a folder on the host. setUp() then grants permissions, installs a package,
 * registers MediaStoreProvider under two authorities, answers MediaPlayer and
 * MediaMetadataRetriever durations through ffprobe, and gives every AudioRecord a Mic. Durations
 * and media ids sit in static maps shared by all tests, and ids are handed out in the order files
 * are first seen. Tests feed the microphone with mic(), whose PCM buffer and read position each
 * Mic reads under the class lock.
 */
package com.galvania.tecordtotext;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import com.galvania.tecordtotext.standin.ServerStandIn;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone around the app: its storage folder, the server stand-in, permissions, media durations, the media store and the microphone. */
public class TestDevice implements TestEnvironmentLifecyclePlugin {
    /** The start's phone is target/phone; the tests' is the folder that the "phone" property names (pom.xml). */
    public static final File STORAGE = new File(System.getProperty("phone", "target/phone"), "storage/emulated/0").getAbsoluteFile();
    /**
     * Authority for file-manager style uris; fileOf maps these straight to a path under STORAGE
     * instead of looking up an id.
     */
    static final String FILE_MANAGER = "filemanager";
    static final List<String> AUDIO = Arrays.asList("mp3", "wav", "m4a", "aac", "amr", "flac", "ogg", "opus", "wma");
    static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "flv", "webm", "wmv", "m4v");
    static final String[] COLUMNS = {"_id", "_data", "_display_name", "title", "duration", "_size", "date_added", "date_modified", "datetaken", "mime_type"};
    /**
     * Cache of probe results keyed by "absolutePath:length:lastModified", so a rewritten file gets
     * probed again while an unchanged one is not.
     */
    static final Map<String, Long> DURATIONS = new ConcurrentHashMap<>();
    /**
     * Absolute path to media id; the shown code never removes entries, so a file keeps its id
     * across tests in the same JVM.
     */
    static final Map<String, Long> IDS = new ConcurrentHashMap<>();
    /**
     * Whole PCM stream fed to the microphone; it and micPos are swapped and read only while
     * holding the TestDevice class lock.
     */
    static volatile byte[] micData = new byte[0];
    static int micPos;

    /** Called by Robolectric before it creates the application (META-INF/services), so the app starts on this phone. */
    @Override
    public void onSetupApplicationState() {
        storage();
    }

    /**
     * Runs both before the application exists and again in each setUp, so the external dir is
     * added only when the shadow's private externalDirs list does not already hold STORAGE.
     */
    static void storage() {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Field f = ShadowEnvironment.class.getDeclaredField("externalDirs");
            f.setAccessible(true);
            if (!((List<?>) f.get(null)).contains(STORAGE)) ShadowEnvironment.addExternalDir(STORAGE.getPath());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Call in @Before: storage, server stand-in, granted permissions, the Alipay app (no WeChat, no QQ), media store, player durations, microphone. */
    public static void setUp() {
        storage();
        ServerStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        alipay.applicationInfo = new ApplicationInfo();
        alipay.applicationInfo.packageName = alipay.packageName;
        Shadows.shadowOf(app.getPackageManager()).installPackage(alipay);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(MediaStoreProvider.class, FILE_MANAGER);
        // Players get a duration only for files ffprobe can read; returning null for the rest
        // leaves them with no media info.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            long d = duration(new File(path(ds)));
            return d < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) d, 0);
        });
        ShadowAudioRecord.setSourceProvider(record -> new Mic());
        // Clears audio fed by an earlier test so a new recording starts from silence until mic()
        // is called.
        synchronized (TestDevice.class) {
            micData = new byte[0];
            micPos = 0;
        }
        // Done last, after the storage folder exists and the providers are registered.
        registerMedia();
    }

    /** Duration in ms read by ffprobe, or -1 when the file is not audio or video. */
    public static long duration(File f) {
        if (!f.isFile()) return -1;
        String key = f.getAbsolutePath() + ":" + f.length() + ":" + f.lastModified();
        Long d = DURATIONS.get(key);
        if (d != null) return d;
        try {
            // ffprobe prints the bare duration in seconds, e.g. "12.345", which becomes 12345 ms;
            // the cast truncates any fraction of a millisecond.
            String out = new String(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath())).trim();
            d = (long) (Double.parseDouble(out.split("\\s+")[0]) * 1000);
        } catch (Exception e) {
            // Any failure, such as a non-media file, a non-zero exit or unparsable output, is
            // cached as -1 too, so the file is not probed again.
            d = -1L;
        }
        DURATIONS.put(key, d);
        return d;
    }

    static byte[] run(String... cmd) throws Exception {
        // Only stdout is collected; stderr goes to the test's own console.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        // Reading to end of stream first keeps a large output from filling the pipe while waitFor
        // is pending.
        if (p.waitFor() != 0) throw new IllegalStateException(cmd[0] + " failed");
        return out.toByteArray();
    }

    static String path(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = (String) f.get(ds);
            if (s.startsWith("file://")) return Uri.parse(s).getPath();
            if (s.startsWith("content://media/")) return fileOf(Uri.parse(s)).getPath();
            return s;
        } catch (Exception e) {
            return "";
        }
    }

    /** Gives MediaMetadataRetriever the duration of every audio and video file in the storage folder and the app's folders. */
    public static void registerMedia() {
        Application app = RuntimeEnvironment.getApplication();
        for (File dir : new File[] {STORAGE, app.getCacheDir(), app.getFilesDir()}) {
            // Passing null as the extension list selects both audio and video files.
            for (File f : files(dir, null)) {
                long d = duration(f);
                if (d >= 0) ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(d));
            }
        }
    }

    static List<File> files(File dir, List<String> exts) {
        List<File> out = new ArrayList<>();
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return out;
        for (File f : list) {
            // Recurses into subfolders, so media anywhere below dir is found.
            if (f.isDirectory()) out.addAll(files(f, exts));
            else if (exts == null ? AUDIO.contains(ext(f)) || VIDEO.contains(ext(f)) : exts.contains(ext(f))) out.add(f);
        }
        return out;
    }

    static String ext(File f) {
        String n = f.getName();
        // Everything after the last dot, lowercased: "Song.MP3" gives "mp3"; a name with no dot,
        // such as "README", gives the whole name, "readme".
        return n.substring(n.lastIndexOf('.') + 1).toLowerCase();
    }

    public static String mime(File f) {
        String e = ext(f);
        if (e.equals("mp3")) return "audio/mpeg";
        // Examples: "wav" gives "audio/wav", "mkv" gives "video/mkv", and "pdf" gives
        // "application/pdf".
        return (AUDIO.contains(e) ? "audio/" : VIDEO.contains(e) ? "video/" : "application/") + e;
    }

    /**
     * Ids count up from 1 in first-seen order, so the first file gets 1 and the next new file gets
     * 2.
     */
    static synchronized long id(File f) {
        return IDS.computeIfAbsent(f.getAbsolutePath(), p -> (long) IDS.size() + 1);
    }

    /** The uri a file manager shares a file of the storage under: content://filemanager/PATH, read through MediaStoreProvider. */
    static Uri contentUri(File f) {
        return new Uri.Builder().scheme("content").authority(FILE_MANAGER).path(STORAGE.toPath().relativize(f.toPath()).toString()).build();
    }

    static File fileOf(Uri uri) {
        if (FILE_MANAGER.equals(uri.getAuthority())) return new File(STORAGE, uri.getPath());
        String id = uri.getLastPathSegment();
        for (Map.Entry<String, Long> e : IDS.entrySet()) if (String.valueOf(e.getValue()).equals(id)) return new File(e.getKey());
        return new File("/nonexistent");
    }

    /** Feeds the microphone with this audio (any format ffmpeg reads) as 16 kHz mono 16-bit PCM, then silence. */
    public static void mic(File audio) throws Exception {
        // ffmpeg writes raw little-endian samples to stdout, 32000 bytes per second of audio.
        byte[] pcm = run("ffmpeg", "-v", "error", "-i", audio.getPath(), "-ac", "1", "-ar", "16000", "-f", "s16le", "-");
        synchronized (TestDevice.class) {
            micData = pcm;
            micPos = 0;
        }
    }

    /** The player's playback parameters (native on a phone), kept as set (robolectric.properties names this shadow). */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Starts at normal speed so a getter call before any setter returns usable parameters.
         */
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    /** One AudioRecord's input: the fed audio, paced as a real microphone delivers it (32000 bytes a second). */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        long start = -1, served;

        void take(byte[] b, int off, int n) {
            if (start < 0) start = System.nanoTime();
            served += n;
            // Each request waits until the moment its last byte would have been recorded: with
            // start at t and 3200 bytes served so far, delivery is held until t plus 100 ms.
            long due = start + served * 1_000_000_000L / 32000 - System.nanoTime();
            if (due > 0) {
                try {
                    Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (TestDevice.class) {
                // With 1000 bytes fed, micPos at 900 and n at 320, k is 100: 100 real bytes are
                // copied and the other 220 are zeroed, and later reads are all silence.
                int k = Math.max(0, Math.min(n, micData.length - micPos));
                System.arraycopy(micData, micPos, b, off, k);
                Arrays.fill(b, off + k, off + n, (byte) 0);
                micPos += k;
            }
        }

        @Override
        public int readInByteArray(byte[] data, int off, int n, boolean blocking) {
            take(data, off, n);
            // Always reports the full count, since shortfalls are filled with silence instead of
            // being left short.
            return n;
        }

        @Override
        public int readInShortArray(short[] data, int off, int n, boolean blocking) {
            // Reads two bytes per sample and decodes them little-endian, matching the s16le layout
            // that mic() stores.
            byte[] b = new byte[n * 2];
            take(b, 0, b.length);
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data, off, n);
            return n;
        }
    }

    /** content://media/external/{audio,video}/media[/ID]: the storage folder's audio or video files, newest first. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection returns every column in COLUMNS.
            String[] cols = projection != null ? projection : COLUMNS;
            MatrixCursor c = new MatrixCursor(cols);
            List<String> seg = uri.getPathSegments();
            List<String> exts = seg.contains("video") ? VIDEO : seg.contains("audio") ? AUDIO : null;
            if (exts == null) return c;
            // The fourth segment, when present, restricts the result to the row with that id.
            String only = seg.size() > 3 ? seg.get(3) : null;
            List<File> list = files(STORAGE, exts);
            // Sorted by last modification, newest first; files not yet seen get their ids in this
            // order. The selection, args and sort arguments are not used.
            list.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : list) {
                long id = id(f);
                if (only != null && !only.equals(String.valueOf(id))) continue;
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) row[i] = value(cols[i], f, id);
                c.addRow(row);
            }
            return c;
        }

        static Object value(String col, File f, long id) {
            String name = f.getName();
            switch (col) {
                case "_id": return id;
                case "_data": return f.getPath();
                case "_display_name": return name;
                case "title": return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                // Files ffprobe cannot read report 0 here instead of -1.
                case "duration": return Math.max(0, duration(f));
                case "_size": case "size": return f.length();
                // Both dates are in seconds, while datetaken stays in milliseconds.
                case "date_added": case "date_modified": return f.lastModified() / 1000;
                case "datetaken": return f.lastModified();
                case "mime_type": return mime(f);
                default: return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
