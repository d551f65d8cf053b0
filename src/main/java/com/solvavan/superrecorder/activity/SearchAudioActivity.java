/*
 * Finds recordings whose names contain the typed text among RecordManager's visible records. The
 * matches are kept in RecordManager.searchResults, which this page creates in onCreate and sets to
 * null in onDestroy. Every text change reruns search, and RecordManager's list change notice
 * redraws the list. ResultAdapter reads the results through the manager, and a tapped match is
 * mapped back to its record index to open the player.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;
import com.solvavan.superrecorder.view.LinearLayoutManagerWrapper;

import java.util.ArrayList;
import java.util.Locale;

import app.adapter.AudioListAdapter;
import app.adapter.listener.ItemActionListener;
import app.audio.file.AudioFileEntry;
import app.recorder.core.RecordManager;

/**
 * Finds recordings by name. The matches are RecordManager's search results, which it keeps
 * current on rename and delete; tapping a match plays it.
 */
public class SearchAudioActivity extends BaseActivity implements ItemActionListener,
        RecordManager.ListChangeListener, TextWatcher {
    public RecordManager recordManager;
    public ResultAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_audio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(null);
        recordManager = RecordManager.getInstance();
        // A fresh, empty list for this page; search refills it in place rather than replacing it.
        recordManager.searchResults = new ArrayList<>();
        // A single listener slot, so this page takes it and clears it again in onDestroy.
        recordManager.listChangeListener = this;
        RecyclerView list = findViewById(R.id.rv_audios);
        list.setLayoutManager(new LinearLayoutManagerWrapper(this));
        adapter = new ResultAdapter(this);
        adapter.listener = this;
        list.setAdapter(adapter);
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(this);
    }

    /**
     * Searches the rows the list page shows (its tag filter is dropped when it stops), so every
     * match has a position there to play.
     */
    public final void search(String query) {
        ArrayList<AudioFileEntry> results = recordManager.searchResults;
        results.clear();
        // An empty query, including one of only spaces because afterTextChanged trims, leaves no
        // matches instead of listing everything.
        if (!query.isEmpty()) {
            // Both sides are lowercased with Locale.ROOT, so matching does not depend on the
            // device language; for example, "Meet" matches "Team meeting.m4a".
            String q = query.toLowerCase(Locale.ROOT);
            for (AudioFileEntry entry : recordManager.visibleRecords) {
                if (entry.getName().toLowerCase(Locale.ROOT).contains(q)) {
                    results.add(entry);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemAction(int position, int cmd) {
        // A match no longer among the records gives a negative index, and nothing opens.
        int index = recordManager.indexOfRecord(adapter.getItem(position));
        // Only command 0 acts, and every command reports as handled.
        if (cmd == 0 && index >= 0) {
            AudioPlayActivity.start(this, index);
        }
        return true;
    }

    @Override
    public void onListChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, so the list follows each keystroke.
        search(s.toString().trim());
    }

    @Override
    protected void onDestroy() {
        recordManager.listChangeListener = null;
        // Cleared so RecordManager no longer keeps matches once no page shows them.
        recordManager.searchResults = null;
        super.onDestroy();
    }

    /**
     * The matches, without the rename and menu icons: a match only opens.
     */
    public static class ResultAdapter extends AudioListAdapter {

        public ResultAdapter(Activity context) {
            super(context);
        }

        @Override
        public AudioFileEntry getItem(int position) {
            return manager.getSearchResults().get(position);
        }

        @Override
        public void bindItem(AudioViewHolder holder, int position, AudioFileEntry record) {
            // Both icons are hidden on every bind, so no row of matches ever shows them.
            holder.renameIcon.setVisibility(View.GONE);
            holder.moreIcon.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return manager.getSearchResults().size();
        }
    }
}
