/*
 * Lists the local models from SpeechProvider, followed by the online languages, with each row's
 * state. A tap is applied through RecognizerManager: recognizerId 0 with SpeechProvider's mode for
 * a local model, or 1 with OnlineRecognizer's mode for a language. Recognition is then opened and
 * the page closes. onIdle rebuilds the rows, onModeChanged redraws one model's row as its download
 * state changes, and a source change redraws all rows.
 */
package com.solvavan.superrecorder.activity;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;
import com.solvavan.superrecorder.dao.data.RecognizerMode;

import app.audio.file.SpeechSourceItem;
import app.recognizer.EngineCallback;
import app.recognizer.OnlineRecognizer;
import app.recognizer.RecognizerManager;
import app.recognizer.ResultListener;
import app.recognizer.SpeechSource;
import app.recorder.main.core.local.SpeechProvider;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Picks the recognition source: a local model (downloaded first) or an online language; or turns
 * recognition off.
 */
public class STTModelActivity extends BaseActivity implements ResultListener, EngineCallback {
    // The online engine's languages, all with automatic punctuation (SpeechSourceItem mode 1).
    public static final String[] LANGUAGES = {"en-US", "en-GB", "zh", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES"};

    /**
     * The rows in display order, rebuilt by onIdle. They mix RecognizerMode and SpeechSourceItem
     * objects, and the instanceof checks below tell them apart.
     */
    public final ArrayList<SpeechSource> items = new ArrayList<>();
    /**
     * Built once in onCreate; each item's last argument is its index in LANGUAGES.
     */
    public final ArrayList<SpeechSourceItem> languages = new ArrayList<>();
    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stt_model);
        setTitle(R.string.stt_model_title);
        for (int i = 0; i < LANGUAGES.length; i++) {
            // The title is the tag's display name in the device's default locale; for example,
            // "ja-JP" shows as that locale's name for Japanese.
            languages.add(new SpeechSourceItem(LANGUAGES[i], Locale.forLanguageTag(LANGUAGES[i]).getDisplayName(), 1, i));
        }
        findViewById(R.id.tv_turn_off).setOnClickListener(v -> {
            // Only the open flag is set here; recognizerId and the chosen source are left as they
            // are.
            RecognizerManager.getInstance().setOpen(false);
            finish();
        });
        RecyclerView list = findViewById(R.id.rv_models);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_stt_model_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                SpeechSource source = items.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tv_title)).setText(source.getTitle());
                ((TextView) holder.itemView.findViewById(R.id.tv_state)).setText(describe(source));
                // Each bind sets a new listener that holds this row's source, so a recycled view
                // never picks a stale one.
                holder.itemView.setOnClickListener(v -> pick(source));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        list.setAdapter(adapter);
        RecognizerManager.getInstance().addResultListener(this);
        RecognizerManager.getInstance().setEngineCallback(this);
        // Fills the rows at once from the modes SpeechProvider holds now, so the languages show
        // before fetchModes has brought anything.
        onIdle();
        SpeechProvider.getInstance().fetchModes();
    }

    @Override
    protected void onDestroy() {
        RecognizerManager.getInstance().removeResultListener(this);
        SpeechProvider.getInstance().setEngineCallback(null);
        super.onDestroy();
    }

    public boolean isChosen(SpeechSource source) {
        RecognizerManager manager = RecognizerManager.getInstance();
        if (source instanceof RecognizerMode) {
            // A local model counts as chosen only while the local engine is active and
            // SpeechProvider holds this very object, compared by reference.
            return manager.recognizerId == 0 && SpeechProvider.getInstance().getSource() == source;
        }
        SpeechSource online = OnlineRecognizer.getInstance().getSource();
        // A language is matched by path rather than by reference. It is never chosen while the
        // local engine is active or while no online source is set.
        return manager.recognizerId == 1 && online != null && online.getPath().equals(source.getPath());
    }

    public String describe(SpeechSource source) {
        if (isChosen(source)) {
            return getString(R.string.stt_chosen);
        }
        if (source instanceof RecognizerMode) {
            RecognizerMode mode = (RecognizerMode) source;
            if (mode.state == SpeechProvider.STATE_NONE) {
                // A model not on the device shows its size, formatted for display, with the
                // download prompt.
                return getString(R.string.stt_download, Formatter.formatShortFileSize(this, mode.totalSize));
            }
            if (mode.state == SpeechProvider.STATE_DOWNLOADING) {
                // Multiplies before dividing so integer math keeps the percent; for example, 30 of
                // 120 units gives 30*100/120 = 25. Math.max keeps a total of 0 from dividing by
                // zero.
                return getString(R.string.stt_downloading, (int) (mode.currentSize * 100 / Math.max(1, mode.totalSize)));
            }
        }
        // A ready but unchosen model, and any unchosen language, show no state text.
        return "";
    }

    // A local model not yet on the device is downloaded; a ready one or a language is chosen.
    public void pick(SpeechSource source) {
        RecognizerManager manager = RecognizerManager.getInstance();
        if (source instanceof RecognizerMode) {
            RecognizerMode mode = (RecognizerMode) source;
            // A tap on a model not on the device only downloads it, however quick that is.
            if (mode.state == SpeechProvider.STATE_NONE) {
                SpeechProvider.getInstance().download(mode);
                return;
            }
            // A model in any other state, for example one still downloading, ignores the tap.
            if (mode.state != SpeechProvider.STATE_READY) {
                return;
            }
            manager.setRecognizerId(0);
            SpeechProvider.getInstance().setMode(mode);
        } else {
            manager.setRecognizerId(1);
            OnlineRecognizer.getInstance().setMode(source);
        }
        // Both branches open recognition and close the page.
        manager.setOpen(true);
        finish();
    }

    @Override
    public void onSpeechSourceChanged(SpeechSource source) {
        // Any source change can move the chosen mark between rows, so every row redraws.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTextReceived(String text) {
        ViewUtils.showToast(text);
    }

    // Local models first, then the online languages.
    @Override
    public void onIdle() {
        items.clear();
        items.addAll(SpeechProvider.getInstance().modes);
        items.addAll(languages);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onModeChanged(RecognizerMode mode) {
        // Only that model's row redraws, found in items with indexOf, for example while its
        // download percent climbs.
        adapter.notifyItemChanged(items.indexOf(mode));
    }
}
