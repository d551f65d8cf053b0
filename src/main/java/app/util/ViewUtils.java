/*
 * Static helpers shared across the app. Most of them use App.context, so they work only after
 * App.onCreate has set it. They cover toasts and formatting, the hidden marker and text files kept
 * beside each recording and their line formats, copying files and picking unique names, the locale
 * and night mode chosen from SettingsStore, and intents for sharing, store pages, the keyboard and
 * the clipboard.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;

import com.solvavan.superrecorder.App;

import app.audio.file.Marker;
import app.recognizer.SpeechSegment;
import app.recorder.main.language.LanguageManager;
import app.recorder.support.SettingsStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewUtils {

    public static String getString(int resId) {
        return App.context.getString(resId);
    }

    public static void showToast(int resId) {
        Toast.makeText(App.context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(CharSequence text) {
        Toast.makeText(App.context, text, Toast.LENGTH_SHORT).show();
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: at
        // density 1.5, 3dp is 4.5 + 0.5 = 5.0, which gives 5 rather than 4.
        return (int) (dp * App.context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long ms) {
        // Integer division drops the part under a second, so 59,999 ms shows 00:59. From 3600 s
        // on, hours lead and minutes wrap at 60: 3,725,000 ms is 3725 s, which gives 1:02:05.
        // Locale.US keeps ASCII digits whatever language the app uses.
        long s = ms / 1000;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    public static String formatSize(long bytes) {
        return Formatter.formatFileSize(App.context, bytes);
    }

    /**
     * The marks of a recording: a hidden file next to it.
     */
    public static File getMarkerFile(File audio) {
        // For /rec/a.m4a this gives /rec/.a.m4a.mark; a null recording gives null.
        return audio == null ? null : new File(audio.getParentFile(), "." + audio.getName() + ".mark");
    }

    /**
     * The recognized text lines of a recording: a hidden file next to it.
     */
    public static File getTextFile(File audio) {
        return audio == null ? null : new File(audio.getParentFile(), "." + audio.getName() + ".txt");
    }

    /**
     * The marker file holds the mark counter on its first line, then one "position:label" line per
     * mark.
     */
    public static void saveMarkers(List<Marker> marks, File file, int markCount) throws IOException {
        // The counter is the value passed in, not marks.size(), and it comes first so readMarkers
        // gets it with a single readLine. The reader splits each line at the first ':', so
        // "120:a:b" reads back as position 120 with the label "a:b".
        StringBuilder sb = new StringBuilder().append(markCount).append('\n');
        for (Marker m : marks) {
            sb.append(m.position).append(':').append(m.getLabel()).append('\n');
        }
        // The file is overwritten, not appended, and written as UTF-8 to match readMarkers; any
        // IOException reaches the caller once the stream is closed.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        }
    }

    /**
     * Reads what saveMarkers writes; out[1] receives the mark counter.
     */
    public static ArrayList<Marker> readMarkers(File file, int[] out) throws IOException {
        ArrayList<Marker> marks = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = r.readLine();
            // out needs at least two elements, since only index 1 is written; an empty file gives
            // a counter of 0 and an empty list.
            out[1] = line == null ? 0 : Integer.parseInt(line);
            while ((line = r.readLine()) != null) {
                int i = line.indexOf(':');
                // i > 0 skips lines with no colon and lines that start with one; "1500:Intro"
                // becomes a Marker at 1500 with the label "Intro".
                if (i > 0) {
                    marks.add(new Marker(Long.parseLong(line.substring(0, i)), line.substring(i + 1)));
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        return marks;
    }

    /**
     * One SpeechSegment.serialize() line per segment.
     */
    public static void saveSegments(List<SpeechSegment> segments, File file, boolean append) {
        StringBuilder sb = new StringBuilder();
        for (SpeechSegment s : segments) {
            // Every segment ends with '\n', so a batch appended later starts on a fresh line and
            // readSegments can split the batches apart.
            sb.append(s.serialize()).append('\n');
        }
        // writeText only prints errors, so this method returns normally even when the save fails.
        writeText(sb.toString(), file, append);
    }

    /**
     * A missing path or file gives an empty list; lines SpeechSegment.parse rejects are skipped.
     */
    public static ArrayList<SpeechSegment> readSegments(String path) {
        ArrayList<SpeechSegment> segments = new ArrayList<>();
        // readText gives null for a missing file, and TextUtils.isEmpty covers both null and empty
        // text, so either case skips parsing.
        String text = TextUtils.isEmpty(path) ? null : readText(new File(path));
        if (!TextUtils.isEmpty(text)) {
            // split drops trailing empty strings, so the newline after the last segment causes no
            // extra parse call.
            for (String line : text.split("\n")) {
                SpeechSegment s = SpeechSegment.parse(line);
                if (s != null) {
                    segments.add(s);
                }
            }
        }
        return segments;
    }

    public static void writeText(String text, File file, boolean append) {
        // append true adds to the end of an existing file and false truncates it; an IOException
        // is printed and swallowed, so callers cannot tell whether the write happened.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            w.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * null when the file is missing or unreadable.
     */
    public static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is gathered as bytes before decoding, so a UTF-8 character split
            // across two 8 KB chunks of copy is still decoded whole.
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void delete(File file) {
        // A null or missing file does nothing, and the result of File.delete is ignored.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * -1 when offline, else the ConnectivityManager type of the active network.
     */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network; a network that exists but
        // is not connected also gives -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /**
     * The language stored in app_language_id, or the system's.
     */
    public static Locale getLocale() {
        int id = SettingsStore.getInstance().getLanguageId();
        // The stored id is an index into LanguageManager.LANGUAGE_TAGS; a negative id or one past
        // the end takes the fallback below.
        if (id >= 0 && id < LanguageManager.LANGUAGE_TAGS.length) {
            return Locale.forLanguageTag(LanguageManager.LANGUAGE_TAGS[id]);
        }
        // Resources.getSystem() reports the device setting rather than this app's updated
        // configuration, so a language applied earlier does not become the fallback.
        return Resources.getSystem().getConfiguration().locale;
    }

    public static void applyLocale(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // This affects only the Resources of the context passed in; App.onCreate calls it with the
        // application itself.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Theme index 1 is light, 2 dark, anything else follows the system.
     */
    public static int toNightMode(int themeIndex) {
        // The result goes to AppCompatDelegate.setDefaultNightMode, as App.onCreate shows.
        switch (themeIndex) {
            case 1:
                return AppCompatDelegate.MODE_NIGHT_NO;
            case 2:
                return AppCompatDelegate.MODE_NIGHT_YES;
            default:
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }

    /**
     * Also used as the user id: the app has no user account of its own.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device facts sent along with feedback and API requests.
     */
    public static String getFeedbackInfo() {
        // The locale is added through Locale.toString, such as en_US, and it is the app's chosen
        // language, not only the system's.
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + getLocale();
    }

    public static File getStorageRoot() {
        return new File(Environment.getExternalStorageDirectory(), "Recorder");
    }

    public static File getRecordDirectory() {
        File dir = new File(getStorageRoot(), "record");
        // The result of mkdirs is ignored, so the directory is returned whether it was made,
        // already existed or could not be created, and writers must still handle failure.
        dir.mkdirs();
        return dir;
    }

    /**
     * The path itself while it is free, else "name(n).ext" with the first free n.
     */
    public static File getUniqueFile(String path) {
        File file = new File(path);
        String name = stripExtension(path);
        String type = getFileType(path);
        // Each probe is built from the original base name, so with a.m4a and a(1).m4a taken it
        // tries a(1).m4a, then returns a(2).m4a and never a(1)(2).m4a. A name with no extension
        // gets no dot: notes becomes notes(1).
        for (int i = 1; file.exists(); i++) {
            file = new File(file.getParentFile(), name + "(" + i + ")" + type);
        }
        return file;
    }

    /**
     * Copies a picked document into dir under its display name; the copy's path, or null.
     */
    public static String copyFromUri(Context context, Uri uri, File dir) {
        String name = null;
        // Only the display-name column is requested, so index 0 is that name; a null cursor or an
        // empty one leaves name null.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        // new File(name).getName() keeps only the last path part, so a provider name such as
        // x/y.m4a is stored as y.m4a directly in dir, and getUniqueFile avoids overwriting an
        // earlier copy.
        File file = getUniqueFile(new File(dir, new File(name).getName()).getAbsolutePath());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // A partial copy is deleted after a read or write error, so no truncated file is left
            // in dir.
            delete(file);
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here, because the
        // callers' try-with-resources blocks do that.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    /**
     * 0 when the duration cannot be read.
     */
    public static long getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource reports a bad source with runtime exceptions, and Long.parseLong's
            // NumberFormatException is one as well, so every failure gives 0.
            retriever.setDataSource(path);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? 0 : Long.parseLong(d);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // release runs on every path, including both returns, and its IOException is
                // ignored because the result has already been decided.
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * "/a/b.m4a" gives "b".
     */
    public static String stripExtension(String path) {
        String name = new File(path).getName();
        // Only the last extension is cut: a.tar.gz gives a.tar, and a dot file such as .mark gives
        // an empty name.
        int i = name.lastIndexOf('.');
        return i < 0 ? name : name.substring(0, i);
    }

    /**
     * The extension with its dot: "/a/b.m4a" gives ".m4a", no extension gives "".
     */
    public static String getFileType(String path) {
        String name = new File(path).getName();
        // This mirrors stripExtension, so the two results together rebuild the name: a.tar.gz
        // gives .gz, and .mark gives .mark.
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i);
    }

    /**
     * Files go out through the app's FileProvider (authority: package name + ".fileprovider").
     */
    public static void shareFiles(List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // getUriForFile throws IllegalArgumentException for a path outside the provider's
            // configured roots, which ends the whole share.
            uris.add(FileProvider.getUriForFile(App.context, App.context.getPackageName() + ".fileprovider", new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The read grant lets the chosen app open the content URIs without storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        // NEW_TASK is required because the chooser is started from the application context rather
        // than from an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.context.startActivity(chooser);
    }

    public static void shareText(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * storePackage limits the page to one store app (null: any); without a store app it opens on
     * the web.
     */
    public static void openStorePage(Activity activity, String packageName, String storePackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // setPackage(null) leaves the intent open to any app that handles market: links.
        intent.setPackage(storePackage);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This runs when no matching app handles the market: link, for example when the given
            // store package is not installed, and opens the store's web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void showKeyboard(View view) {
        // showSoftInput acts on the focused view, so focus is requested first; SHOW_IMPLICIT lets
        // the system decline.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token works from any view in the window, focused or not.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copyToClipboard(String label, String text) {
        ClipboardManager cm = (ClipboardManager) App.context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * The recognizer puts spaces between Chinese and Japanese characters: drop them.
     */
    public static String normalizeRecognizerText(String text) {
        String cjk = "[\\u3040-\\u30ff\\u3400-\\u4dbf\\u4e00-\\u9fff]";
        // Lookbehind and lookahead match only the whitespace between two such characters, which
        // stay in place, so "你 好" becomes "你好" while "hi 你" keeps its space; \s also matches line
        // breaks, so lines between two such characters are joined.
        return text.replaceAll("(?<=" + cjk + ")\\s+(?=" + cjk + ")", "");
    }
}
