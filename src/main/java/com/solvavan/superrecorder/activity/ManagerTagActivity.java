/*
 * Edits the tag list through the TagManager singleton. The page registers as its listener in
 * onCreate and unregisters in onDestroy, and every tag count change redraws the whole list. The
 * add item in the menu opens a text dialog, and only a confirmed text reaches addTag.
 */
package com.solvavan.superrecorder.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import app.adapter.TagListAdapter;
import app.dialog.Callback;
import app.dialog.TextInputDialog;
import app.recorder.core.TagManager;

/**
 * The tag list: a row's popup renames or deletes its tag, the menu adds one.
 */
public class ManagerTagActivity extends BaseActivity implements TagManager.TagListener {
    public TagListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_tag);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(R.string.manage_tags);
        RecyclerView list = findViewById(R.id.rv_tags);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TagListAdapter(this);
        list.setAdapter(adapter);
        // Registered only after the adapter exists, because a change notice calls
        // notifyDataSetChanged on it.
        TagManager.getInstance().listeners.add(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manager_tag, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including the toolbar's own, goes to the default handling.
        if (item.getItemId() != R.id.action_add) {
            return super.onOptionsItemSelected(item);
        }
        TextInputDialog dialog = new TextInputDialog(this, getString(R.string.new_tag), "");
        // A cancel leaves the tags unchanged. A confirm passes the dialog's result, cast to
        // String, to addTag.
        dialog.callback = new Callback() {
            @Override
            public void onResult(Object result) {
                TagManager.getInstance().addTag((String) result);
            }

            @Override
            public void onCancel() {
            }
        };
        dialog.show();
        return true;
    }

    // The tags load on a worker thread and change from this page and the tag picker.
    @Override
    public void onTagCountChanged(int count) {
        // The whole list redraws because only the new count arrives, not which row changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Removed before super so the singleton keeps no reference to the destroyed page and sends
        // it no more notices.
        TagManager.getInstance().listeners.remove(this);
        super.onDestroy();
    }
}
