package app.recorder.core;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.util.ViewUtils;

import com.lansosdk.videoeditor.VideoEditor;
import com.liuyun.record.R;
import com.solvavan.superrecorder.App;
import com.solvavan.superrecorder.activity.BaseActivity;

import app.audio.file.Marker;
import app.dialog.ProgressDialog;
import app.recognizer.SpeechSegment;
import app.recorder.audio.engine.RecordSegment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 录音文件恢复
 */
public class RecordingRecovery {
    /**
     * texts, marks and markCount are filled on the background thread and read in
     * onPostExecute.
     */
    public ArrayList<SpeechSegment> texts;
    public ArrayList<Marker> marks;
    public int markCount;
    public RecoveryTask recoveryTask;
    public ProgressDialog progressDialog;
    public BaseActivity activity;
    public ArrayList<RecordSegment> segments;
    public Runnable onFinish;
    /**
     * This is computed when the class loads, so App.instance must already be set by then.
     */
    public static String recoveryFilePath = new File(App.instance.getFilesDir(), "recorderInfo").getAbsolutePath();

    public RecordingRecovery(BaseActivity activity, Runnable onFinish) {
        this.activity = activity;
        this.onFinish = onFinish;
    }

    /**
     * The signature matches a dialog click listener, and dialog and which are ignored. segments must
     * be set and non-empty before this is called.
     */
    public void onRetrieve(DialogInterface dialog, int which) {
        recoveryTask = new RecoveryTask();
        progressDialog = new ProgressDialog(activity);
        progressDialog.callback = new RecoveryCancelListener(this);
        activity.showSafely(progressDialog.buildDialog());
        recoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public class RecoveryTask extends AsyncTask<String, Void, String> {
        public VideoEditor editor;

        @Override
        public String doInBackground(String... strings) {
            // Only the last segment goes through executeRecovery. Earlier segments just get a
            // "recovery_" prefix, and if the rename fails the segment keeps its old file.
            File last = segments.get(segments.size() - 1).file;
            // The side files are named after the first file, so they are found before its rename.
            File markFile = ViewUtils.getMarkerFile(segments.get(0).file);
            File textFile = ViewUtils.getTextFile(segments.get(0).file);
            for (int i = 0; i < segments.size() - 1; i++) {
                RecordSegment segment = segments.get(i);
                File f = segment.file;
                File dst = new File(f.getParentFile(), "recovery_" + f.getName());
                if (f.renameTo(dst)) {
                    segment.file = dst;
                }
            }

            editor = new VideoEditor();
            editor.setOnProgessListener((v, percent) -> {
                // Progress of 100% or more is not shown.
                if (percent >= 100) {
                    return;
                }
                progressDialog.setProgressText((percent + "%"));
            });

            // The repaired output is written next to the last file, for example a/rec.m4a becomes
            // a/recovery_rec.m4a.
            final String output = new File(last.getParentFile(), "recovery_" + last.getName()).getAbsolutePath();
            String path = editor.executeRecovery(last.getAbsolutePath(), output);

            if (path == null && segments.size() == 1) { //恢复失败且只有一个文件
                ViewUtils.delete(markFile);
                ViewUtils.delete(textFile);
            } else {
                try {
                    int[] result = new int[2];
                    // If reading the mark file throws, marks and markCount keep their previous
                    // values.
                    setMarks(RecordingRecovery.this, ViewUtils.readMarkers(markFile, result));
                    markCount = result[1];
                } catch (IOException e) {
                    ViewUtils.delete(markFile);
                }
                if (textFile != null) {
                    texts = ViewUtils.readSegments(textFile.getAbsolutePath());
                }
            }
            ViewUtils.delete(last);
            return path;
        }

        @Override
        public void onPostExecute(String s) {
            // A cancelled task skips all of this, including runCallback, so onFinish does not run
            // after a cancel.
            if (!isCancelled()) {
                if (activity != null) {
                    activity.dismissSafely(progressDialog.buildDialog());
                }
                // A null or empty path counts as failure. In that case the last segment is
                // dropped, and the retry message is shown only if no segments remain.
                boolean success = !TextUtils.isEmpty(s);
                int last = segments.size() - 1;
                if (success) {
                    segments.get(last).file = new File(s);
                } else {
                    segments.remove(last);
                }
                VoiceRecorder.cutSegments(segments, marks, texts, markCount);
                ViewUtils.showToast(segments.size() == 0 ? R.string.proces_fail_retry : R.string.save_success);
                // The segment and marker lists are emptied after cutSegments, so this instance
                // holds no segments afterwards.
                segments.clear();
                if (marks != null) {
                    marks.clear();
                    marks = null;
                }
                runCallback();
            }
        }
    }

    /**
     * The format is "path&&start&&duration" per segment, joined by ",,", with the trailing ",," cut
     * off. Two segments give "/a.m4a&&0&&5000,,/b.m4a&&5000&&4000". The list is read on a new
     * thread, so it must not change meanwhile. A null or empty list writes nothing.
     */
    public static void saveFileList(final ArrayList<RecordSegment> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                for (RecordSegment m : list) {
                    sb.append(m.file.getAbsolutePath()).append("&&")
                            .append(m.start).append("&&")
                            .append(m.duration)
                            .append(",,");
                }
                int delta = ",,".length();
                sb.delete(sb.length() - delta, sb.length());
                String info = sb.toString();
                ViewUtils.writeText(info, new File(recoveryFilePath), false);
            }
        }.start();
    }

    /**
     * onFinish runs only while the activity is still alive.
     */
    public final void runCallback() {
        if (onFinish != null
                && activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()) {
            onFinish.run();
        }
    }

    // Nothing to recover: the list is dropped and the page goes on.
    public void discard() {
        deleteInfoFile();
        runCallback();
    }

    public static void deleteInfoFile() {
        new Thread() {
            @Override
            public void run() {
                File[] files = new File[]{
                        new File(recoveryFilePath)
                };
                for (File f : files) {
                    if (f.exists()) {
                        // If delete fails, the file is emptied instead.
                        if (!f.delete()) {
                            ViewUtils.writeText("", f, false);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * segments must be non-empty, because its first entry locates the mark and text files.
     */
    public void onDiscard(DialogInterface dialog, int which) {
        for (RecordSegment sf : segments) {
            ViewUtils.delete(sf.file);
        }
        File markFile = ViewUtils.getMarkerFile(segments.get(0).file);
        File textFile = ViewUtils.getTextFile(segments.get(0).file);
        ViewUtils.delete(markFile);
        ViewUtils.delete(textFile);
        runCallback();
    }

    public static ArrayList setMarks(RecordingRecovery recovery, ArrayList items) {
        recovery.marks = items;
        return items;
    }
}
