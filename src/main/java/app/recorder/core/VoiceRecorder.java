/*
 * Drives recording sessions: togglePause either pauses and resumes the running engine or builds a
 * new one from the saved settings, and stopAndSave or discardRecording end it. While recording,
 * the class is the engine's listener; it forwards each engine callback to its own listeners,
 * collects level samples and speech segments in buffer, and reports text changes to
 * stateListeners. On stop the buffer is copied into session and cleared. onSegmentsReady later
 * uses session to split markers and text across the produced files, register them with
 * RecordManager and write a waveform. Markers and final speech text are saved to files through
 * TaskHandler messages handled in onMessage.
 */
package app.recorder.core;

import android.media.MediaRecorder;
import android.text.format.DateFormat;

import app.util.ViewUtils;

import com.liuyun.record.R;
import com.solvavan.superrecorder.App;

import app.audio.file.Marker;
import app.common.device.DeviceChecker;
import app.common.task.TaskHandler;
import app.recognizer.LoadListener;
import app.recognizer.RecognizerManager;
import app.recognizer.OnlineRecognizer;
import app.recognizer.SpeechSegment;
import app.recognizer.SpeechSource;

import app.recorder.main.core.local.SpeechProvider;
import app.recorder.audio.engine.AdvancedRecorder;
import app.recorder.audio.engine.AudioRecorder;
import app.recorder.audio.engine.AudioRecorder.RecorderListener;
import app.recorder.audio.engine.RecordListener;
import app.recorder.audio.engine.RecordSegment;
import app.recorder.audio.engine.SimpleRecorder;

import app.recorder.support.AudioUtils;
import app.recorder.support.NotificationHelper;
import app.recorder.support.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VoiceRecorder implements RecordListener, TaskHandler.Callback, RecorderListener,
        LoadListener {
    public static volatile VoiceRecorder instance;
    /**
     * Kept between recordings and only replaced when the next recording needs the other engine
     * class.
     */
    public AudioRecorder engine;
    public SampleBuffer buffer = new SampleBuffer();
    public ArrayList<RecordListener> listeners = new ArrayList<>();
    public ArrayList<RecordCallback> stateListeners = new ArrayList<>();
    /**
     * These three flags are loaded from preferences in the constructor and kept in step by their
     * setters; noiseSuppressor and automaticGain are passed to engine.start.
     */
    public boolean pauseOnPowerLow;
    public boolean noiseSuppressor;
    public boolean automaticGain;
    /**
     * Only assigned in setPowerLowIndex, from getPowerLowThreshold.
     */
    public int powerLowThreshold;
    public NotificationHelper notificationHelper;
    //初始化
    public VoiceRecorder() {
        pauseOnPowerLow = SettingsStore.getInstance().prefs.getBoolean("pause_on_power_low", false);
        noiseSuppressor = SettingsStore.getInstance().prefs.getBoolean("noise_suppressor", true);
        automaticGain = SettingsStore.getInstance().prefs.getBoolean("automatic_gain", true);
    }

    public static VoiceRecorder getInstance() {
        if (instance == null) {
            synchronized (VoiceRecorder.class) {
                if (instance == null) {
                    instance = new VoiceRecorder();
                }
            }
        }
        return instance;
    }
    //获取音频文件类型
    public String getFileExtension(int outFormatIndex) {
        // Indexes 0 to 4 match the encoder table in togglePause; any other index gives an empty
        // extension.
        if (outFormatIndex == 0) {
            return ".aac";
        }
        if (outFormatIndex == 1) {
            return ".m4a";
        }
        if (outFormatIndex == 2) {
            return ".amr";
        }
        if (outFormatIndex == 3) {
            return ".mp3";
        }
        if (outFormatIndex == 4) {
            return ".wav";
        }
        return "";
    }
    //获取音频文件类型
    public final int getOutFormatIndex() {
        return SettingsStore.getInstance().prefs.getInt("out_format_index", 0);
    }
    //获取低电量阈值
    public final int getPowerLowThreshold() {
        // The option string is chosen by the saved index, default 1, and its trailing percent sign
        // is cut before parsing, so 10% becomes 10. An index outside 0 to 2 throws.
        String val = getPowerLowOptions()[SettingsStore.getInstance().prefs.getInt("power_low_index", 1)];
        return Integer.parseInt(val.substring(0, val.length() - 1));
    }
    //是否正在录音
    public boolean isRecording() {
        // A paused recording still counts as active in isEngineActive but not here.
        return isEngineActive() && !engine.paused;
    }
    //录音引擎是否正常运行
    public boolean isEngineActive() {
        return engine != null && engine.started;
    }
    //是否电话暂停
    public boolean isPauseOnCall() {
        return SettingsStore.getInstance().prefs.getBoolean("pause_on_call", false);
    }

    /**
     * Snapshot of one finished recording, filled by stopAndSave from buffer and read by
     * onSegmentsReady once the engine has produced its files.
     */
    public static class RecordSession {
        public ArrayList<Marker> marks = new ArrayList<>();
        public AudioUtils.Waveform waveform = new AudioUtils.Waveform();
        public long sampleCount = 0;
        public ArrayList<SpeechSegment> texts = new ArrayList<>();
        public int markCount;

        public void reset() {
            sampleCount = 0;
            marks.clear();
            texts.clear();
            waveform.samples = null;
            waveform.peak = 0;
        }
    }

    /**
     * Live data of the recording in progress: level samples for the waveform, markers and
     * recognized speech segments. openMark is the single segment not yet final, and newMarkAllowed
     * is true exactly when openMark is null, so the open segment is always the last one in texts.
     */
    public static class SampleBuffer {
        public ArrayList<Short> samples = new ArrayList<>();
        public boolean full;
        public ArrayList<SpeechSegment> texts = new ArrayList<>();
        public SpeechSegment openMark;
        public boolean newMarkAllowed = true;
        public long lastMarkTime = -1000;
        public ArrayList<Marker> marks = new ArrayList<>();
        public int markCount;
        public String textPath;

        public void clearBuffer() {
            markCount = 0;
            marks.clear();
            lastMarkTime = -1000;
            samples.clear();
            full = false;
            texts.clear();
            newMarkAllowed = true;
            openMark = null;
        }

        /**
         * Returns true only when the segment was added to texts. A non-final segment is added and
         * becomes openMark when none is open; otherwise it only updates the open segment's text. A
         * final segment completes and closes the open one in place, or is added on its own when
         * nothing is open.
         */
        public boolean addMark(SpeechSegment mark) {
            ArrayList<SpeechSegment> list;

            if (mark.isFinal) {
                newMarkAllowed = true;
                if (openMark != null) {
                    // 将唯一未标记为final的segment标记为final
                    openMark.isFinal = true;
                    openMark.text = mark.text;
                    openMark.start = mark.start;
                    openMark.end = mark.end;
                    openMark = null;
                    return false;
                }
                list = texts;
            } else {
                if (!newMarkAllowed) {
                    // 不允许新mark，更新最新的mark
                    if (openMark != null) {
                        openMark.text = mark.text;
                    }
                    return false;
                } else {
                    // 添加一个mark后，不再允许新mark添加了
                    newMarkAllowed = false;
                }

                list = texts;
                openMark = mark;
            }
            return list.add(mark);
        }

    }

    public interface RecordCallback {
        void onTextChanged(int position);

        /**
         * 录制停止时触发
         */
        void onTextCleared();

        /**
         * 新增mark时触发
         */
        void onTextInserted(int position);
    }

    //------------------------管理录制，开始，停止，暂停等操作------------------------
    /**
     * 已在录制时切换暂停/恢复，否则按当前设置启动录制
     */
    public void togglePause() {
        //如果录制引擎->开启（即正在录制或者暂停）
        if (isEngineActive()) {
            //如果我现在是暂停状态
            if (engine.paused) {
                //就从暂停恢复过来
                engine.resume();
                //否则判定我在录制中，就给暂停
            } else {
                engine.pause();
            }
            //如果录制引擎->关闭（即没有录制，未录制状态）
        } else {
            //c拿到设置色输出音频格式
            int outputFormatIndex = getOutFormatIndex();
            //音频文件类型，既文件的后缀
            String fileExtension = getFileExtension(outputFormatIndex);
            // Indexes 0 and 1 both use AAC and differ only by extension; an index above 4 throws
            // here.
            int[] outputFormats = {MediaRecorder.AudioEncoder.AAC, MediaRecorder.AudioEncoder.AAC,
                    MediaRecorder.AudioEncoder.AMR_WB, AdvancedRecorder.MP3, AdvancedRecorder.WAV};
            //输出格式数字
            int outputFormat = outputFormats[outputFormatIndex];
            //获取正在使用的音源
            int[] microphones = {MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC,
                    MediaRecorder.AudioSource.CAMCORDER};
            int micSource = microphones[SettingsStore.getInstance().getMicSourceIndex()];
            //声音采样率/单位为赫兹
            int samplingRate;
            //比特率
            int bitrate;
            //声道数
            int numChannels;
            //获取RecorderQualityIndex
            int recorderQualityIndex = SettingsStore.getInstance().getRecorderQualityIndex();
            //根据录制索引位置设置参数
            if (recorderQualityIndex == 0) {
                // Preset 0 is 44100 Hz stereo at 256 kbps and preset 1 is 16000 Hz mono at 128
                // kbps.
                samplingRate = 44100;
                bitrate = 256;
                numChannels = 2;
            } else if (recorderQualityIndex == 1) {
                samplingRate = 16000;
                bitrate = 128;
                numChannels = 1;
            } else {
                //否则从SettingsStore.getInstance()获取
                //按次序是采样率，比特率，和通道数
                int[] recorderParams = SettingsStore.getInstance().getRecorderParams();
                samplingRate = recorderParams[0];
                bitrate = recorderParams[1];
                numChannels = recorderParams[2];
            }

            String speechRecognizerLanguage = null;
            String speechRecognizerPath = null;
            // 无论是内置还是离线 都选中就用
            SpeechSource source;
            if (RecognizerManager.getInstance().recognizerId == 0) {
                //Builtin Speech Source
                source = SpeechProvider.getInstance().getSource();
            } else {
                //Offline Speech Source
                source = OnlineRecognizer.getInstance().getSource();
            }
            // A chosen source is used only while recognition is switched on.
            if (!RecognizerManager.getInstance().recognizerOpen) {
                source = null;
            }
            boolean noVoiceChange = SettingsStore.getInstance().getSoundTouchIndex() == 0;
            //为录制初始化录音引擎
            if (source == null && noVoiceChange && outputFormatIndex <= 2) {
                if (!(engine instanceof SimpleRecorder)) {
                    if (engine != null) {
                        engine.release();
                    }
                    engine = new SimpleRecorder();
                }
            } else {
                if (!(engine instanceof AdvancedRecorder)) {
                    if (engine != null) {
                        engine.release();
                    }
                    engine = new AdvancedRecorder();
                }
            }

            if (source != null) {
                speechRecognizerPath = source.getPath();
                speechRecognizerLanguage = source.getLanguage();
                // Recognition overrides the quality preset with mono 16000 Hz and keeps the chosen
                // bitrate.
                numChannels = 1;
                samplingRate = 16000;
            }

            //录音保存的文件夹
            String path = ViewUtils.getRecordDirectory().getAbsolutePath();
            Date date = new Date();
            String format = "yyyyMMdd-HHmmss";
            // The file name is the start time in yyyyMMdd-HHmmss form. In the start call below,
            // the bitrate is given in kbps and multiplied by 1000, so 128 becomes 128000.
            CharSequence dateStr = DateFormat.format(format, date);
            String fileName = dateStr.toString();
            //拿到设置好的参数
            outputFile = engine.start(micSource, samplingRate,
                    bitrate * 1000, numChannels, outputFormat,
                    path, fileName, fileExtension, noiseSuppressor,
                    automaticGain, speechRecognizerPath, speechRecognizerLanguage);
            //如果文件我创建失败，是outputFile为空了
            if (outputFile != null) {
                //加载监听
                engine.setLoadListener(this);
                //设置录制监听
                engine.setRecordListener(this);
                //声音监听器
                engine.recorderListener = this;
                //设置恢复状态为false
                engine.resumeNeeded = false;
                //尝试恢复转状态给录制引擎
                if (engine.tryResume()) {
                    //触发恢复监听事件
                    if (engine.recordListener != null) {
                        // onResumed is raised by hand only when tryResume reports success.
                        engine.recordListener.onResumed();
                    }
                }
                //清除缓冲大小
                buffer.clearBuffer();
                //录制信息
                File textFile = ViewUtils.getTextFile(outputFile);
                // clearBuffer does not touch textPath, so textPath is only replaced here when
                // getTextFile returns a file.
                if (textFile != null) {
                    buffer.textPath = textFile.getAbsolutePath();
                }
                // Called only after a file was created, so the permission hint is scheduled only
                // for recordings that actually started.
                checkBackgroundPermission();

            }
        }
    }

    //停止录制，保存
    public void stopAndSave() {
        // The buffer is copied into session before it is cleared, because onSegmentsReady reads
        // session later. Listeners hear onTextCleared before engine.finish.
        if (isEngineActive()) {
            if (session == null) {
                session = new RecordSession();
            } else {
                session.reset();
            }
            session.texts.addAll(buffer.texts);
            session.sampleCount = buffer.samples.size();
            session.marks.addAll(buffer.marks);
            // buffer.markCount is carried here and later passed to cutSegments and addRecord.
            session.markCount = buffer.markCount;

            // The waveform always has 300 points, and step is the sample distance between them;
            // with fewer than 300 samples, step is 0 and every point stays 0.
            session.waveform.samples = new short[300];
            // 从四等分的每一段开头按步长抽样
            int step = (int) (session.sampleCount / session.waveform.samples.length);
            int index = 0;
            if (step != 0) {
                // Each quarter of the samples gives 75 points taken step apart from its start. For
                // 3000 samples, step is 10 and partSize 750, so quarter 1 reads indexes 750 to
                // 1490 in tens. peak starts at 0, so it ends as the largest positive sample.
                int partSize = (int) (session.sampleCount / 4);
                int start;
                int partStdCount = session.waveform.samples.length / 4;
                for (int i = 0; i < 4; i++) {
                    start = i * partSize;
                    for (int j = start, end = start + step * partStdCount; j < end; j += step) {
                        short s = buffer.samples.get(j);
                        session.waveform.samples[index++] = s;
                        if (s > session.waveform.peak) {
                            session.waveform.peak = s;
                        }
                    }
                }
            }
            // Cleared only after everything needed was copied into session, so the next recording
            // starts from empty lists.
            buffer.clearBuffer();
            // 停止录制
            for (int i = 0; i < stateListeners.size(); i++) {
                RecordCallback callback = stateListeners.get(i);
                if (callback != null) {
                    callback.onTextCleared();
                }
            }
            engine.finish();
            RecordingRecovery.deleteInfoFile();
            // From here until the next start, getOutput returns null.
            outputFile = null;
        }
    }

    //延迟提示后台启动权限
    public void checkBackgroundPermission() {
        if (DeviceChecker.needsStartPermission()) {
            // Reset on each start; anything that sets permissionCancel within the 3000 ms delay
            // stops both the notification and the toast.
            permissionCancel = false;
            TaskHandler.getHandler().postDelayed(() -> {
                if (permissionCancel) {
                    return;
                }
                // The notification is only shown when the app may post notifications, but the
                // toast is shown either way.
                if (NotificationHelper.canPostNotifications(App.context)) {
                    if (notificationHelper == null) {
                        notificationHelper = new NotificationHelper();
                    }
                    notificationHelper.showPermissionNotification(App.context);
                }
                ViewUtils.showToast(R.string.background_start_permissions);
            }, 3000);
        }
    }

    //在没有权限下是否被取消
    public boolean permissionCancel;

    //丢弃记录
    public void discardRecording() {
        //如果录制引擎->开启（即正在录制或者暂停）
        if (isEngineActive()) {
            // session is emptied instead of being filled from buffer, so nothing from this
            // recording is kept for onSegmentsReady.
            if (session == null) {
                session = new RecordSession();
            } else {
                session.reset();
            }
            if (buffer != null) {
                buffer.clearBuffer();
            }
            //终止录音引擎
            engine.reset();
            //删除Info文件
            RecordingRecovery.deleteInfoFile();
            //删除标记文件和信息文件
            if (outputFile != null) {
                // Only the marker and text files derived from outputFile are deleted here.
                ViewUtils.delete(ViewUtils.getMarkerFile(outputFile));
                ViewUtils.delete(ViewUtils.getTextFile(outputFile));
                outputFile = null;
            }
        }
    }

    public File getOutput() {
        return outputFile;
    }

    // "" when there is no file.
    public String resolvePath(File file) {
        return file == null ? "" : file.getAbsolutePath();
    }

    //保存用来恢复的列表数据
    public void saveRecoveryList(ArrayList<RecordSegment> segments) {
        RecordingRecovery.saveFileList(segments);
    }


    //--------------------具体录制回调--------------------------
    @Override
    //录制过程中的声音数据回调
    public void onSampleRead(short level, long duration, long size) {
        // Listeners get every sample, even after the buffer is full.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSampleRead(level, duration, size);
        }
        if (!buffer.full) {
            buffer.samples.add(level);
            // At 737280 collected levels the list is emptied and full is set, so no more levels
            // are kept for this recording and stopAndSave then sees zero samples.
            if (buffer.samples.size() == 737280) {
                // 达到上限，就清空采样
                buffer.samples.clear();
                buffer.full = true;
            }
        }
    }

    @Override
    //录制状态更改回调
    public void onStatusChanged(int status, String msg) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStatusChanged(status, msg);
        }
    }

    @Override
    //暂停回调
    public void onPaused() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPaused();
        }
    }

    @Override
    //停止回调
    public void onStopped() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onStopped();
        }
    }

    /**
     * Splits one recording's markers and speech segments across the files it was saved as, and
     * adds each file to RecordManager. Markers and sls need to be sorted by position, since each
     * loop stops at the first item past the segment's end. A segment duration of 0 keeps
     * everything from the segment start on.
     */
    public static void cutSegments(List<RecordSegment> segments,
                                   ArrayList<Marker> markers, ArrayList<SpeechSegment> sls,
                                   int markCount) {
        if (segments.size() == 0) {
            return;
        }

        ArrayList<Marker> newMarkers;
        ArrayList<SpeechSegment> newSls;
        long pos;

        for (RecordSegment segment : segments) {
            if (markers != null) {
                newMarkers = new ArrayList<>();
                for (Marker m : markers) {
                    // Positions become relative to the segment and are written back into the same
                    // Marker objects. For a segment starting at 5000 with duration 3000, a marker
                    // at 4000 is skipped, one at 6500 is kept at 1500, and one at 9000 ends the
                    // loop.
                    pos = m.position - segment.start;
                    if (segment.duration != 0 && pos > segment.duration) {
                        break;
                    }
                    if (pos >= 0) {
                        m.position = pos;
                        newMarkers.add(m);
                    }
                }
            } else {
                newMarkers = null;
            }
            if (sls != null) {
                newSls = new ArrayList<>();
                for (SpeechSegment sl : sls) {
                    // Both start and end are shifted by the segment start and narrowed to int; the
                    // end is not checked against the segment duration.
                    pos = (int) (sl.start - segment.start);
                    if (segment.duration != 0 && pos > segment.duration) {
                        break;
                    }
                    if (pos >= 0) {
                        sl.start = (int) pos;
                        sl.end = (int) (sl.end - segment.start);
                        newSls.add(sl);
                    }
                }
            } else {
                newSls = null;
            }

            RecordManager rm = RecordManager.getInstance();
            // Each file is added with its own duration and last-modified time and with the markers
            // and text cut for it; every segment gets the same markCount.
            rm.addRecord(segment.file.getAbsolutePath(),
                    segment.duration, segment.file.lastModified(), newMarkers, newSls,
                    0, markCount);
            // newCount is bumped once per added segment.
            rm.newCount++;
        }
    }

    @Override
    public void onStop() {
        // do nothing now
    }

    @Override
    public void onSegmentsReady(List<RecordSegment> segments, long startTime) {
        // The engine's listeners are detached first, so no further callbacks from this recording
        // reach the class.
        if (engine != null) {
            engine.recordListener = null;
            engine.setLoadListener(null);
        }

        // session has to be filled by stopAndSave before this runs; it is read here after the
        // engine has produced its files.
        RecordSession info = session;

        cutSegments(segments, info.marks, info.texts, info.markCount);
        // cutSegments has already rewritten marker and text positions before the listeners hear
        // about the segments.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onSegmentsReady(segments, startTime);
        }

        // 分段了，一般都是短录音，不需要保存波形了
        if (segments.size() == 1 && info.sampleCount >= info.waveform.samples.length * 3) {
            // Reached only for one file with at least 900 level samples, which is three times the
            // 300 waveform points.
            AudioUtils audioUtils = AudioUtils.getInstance();
            audioUtils.writeWaveform(1,
                    audioUtils.getWaveformFile(segments.get(0).file.getAbsolutePath()),
                    info.waveform);
        }
    }

    @Override
    public void onResult(SpeechSegment sl) {
        if (isEngineActive()) {
            int oldSize = buffer.texts.size();
            // When a mark is added, onTextInserted receives the size before the add, which is
            // the new mark's index. Otherwise onTextChanged receives the last mark's index,
            // and is skipped when the list is empty.
            if (buffer.addMark(sl)) {
                // 新增一个mark
                for (int i = 0; i < stateListeners.size(); i++) {
                    RecordCallback callback = stateListeners.get(i);
                    if (callback != null) {
                        callback.onTextInserted(oldSize);
                    }
                }
            } else {
                // 最后一个mark更新
                oldSize--;
                if (oldSize != -1) {
                    for (int i = 0; i < stateListeners.size(); i++) {
                        RecordCallback callback = stateListeners.get(i);
                        if (callback != null) {
                            callback.onTextChanged(oldSize);
                        }
                    }
                }
            }
        }
        // Every final segment is appended to the text file through message 2, even when no
        // recording is active.
        if (sl.isFinal) {
            TaskHandler.sendObject(this, 2, sl);
        }
    }


    //-----------------------录制名称-------------------------
    public void renameMark(int index, String name) {
        if (index < 0 || index >= buffer.marks.size()) {
            return;
        }
        Marker mark = buffer.marks.get(index);
        mark.label = name;
        // arg1 carries the marker position narrowed to int, but onMessage does not read it and
        // rewrites the whole marker file from buffer.marks.
        TaskHandler.send(this, 1, (int) mark.position, 0, null);
    }

    public boolean deleteMark(int index) {
        if (index < 0 || index >= buffer.marks.size()) {
            return false;
        }
        // The marker leaves the list before the file is rewritten, so the saved file no longer
        // holds it.
        Marker mark = buffer.marks.remove(index);
        TaskHandler.send(this, 1, (int) mark.position, 0, null);
        return true;
    }


    //-----------------------初始化录制集------------------------
    public RecordSession session;//用于建立录音片段数据
    public File outputFile;

    @Override
    //后台保存标记和识别结果
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        // Message 1 rewrites the whole marker file from buffer.marks. Message 2 saves one final
        // speech segment to the text file. IOException is only printed.
        if (what == 1) {
            try {
                ViewUtils.saveMarkers(buffer.marks, ViewUtils.getMarkerFile(outputFile),
                        buffer.markCount);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (what == 2) {
            SpeechSegment segment = (SpeechSegment) obj;
            // The text file is derived from outputFile at the time the message is handled.
            File textFile = ViewUtils.getTextFile(outputFile);
            ArrayList<SpeechSegment> texts = new ArrayList<>(1);
            texts.add(segment);
            ViewUtils.saveSegments(texts, textFile, true);
        }
    }

    //---------------------电源低功耗算法-------------------------
    public void setPowerLowIndex(int powerLowIndex) {
        SettingsStore.getInstance().prefs.edit().putInt("power_low_index", powerLowIndex).apply();
        // The threshold is recomputed right after saving, so an index outside 0 to 2 is stored and
        // then throws here.
        powerLowThreshold = getPowerLowThreshold();
    }

    public String[] getPowerLowOptions() {
        return new String[]{"20%", "10%", "5%"};
    }

    public boolean isPauseOnPowerLow() {
        return pauseOnPowerLow;
    }

    public void setPauseOnPowerLow(boolean checked) {
        SettingsStore.getInstance().prefs.edit().putBoolean("pause_on_power_low", checked).apply();
        // The value is read back after apply, which updates the preferences in memory at once, so
        // the field ends up equal to checked.
        pauseOnPowerLow = SettingsStore.getInstance().prefs.getBoolean("pause_on_power_low", false);
    }

    //-------------------设置算法---------------------------
    public void setNoiseSuppressor(boolean isChecked) {
        SettingsStore.getInstance().prefs.edit().putBoolean("noise_suppressor", isChecked).apply();
        // The new value takes effect at the next engine.start in togglePause.
        noiseSuppressor = isChecked;
    }

    public void setAutomaticGain(boolean isChecked) {
        SettingsStore.getInstance().prefs.edit().putBoolean("automatic_gain", isChecked).apply();
        automaticGain = isChecked;
    }

    @Override
    public void onResumed() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onResumed();
        }
    }

}
