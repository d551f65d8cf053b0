/*
 * Builds the recommended-app rows from a typed array resource and hands them, with this page, to
 * AppListAdapter.
 */
package com.solvavan.superrecorder.activity;

import android.content.res.TypedArray;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import app.adapter.AppListAdapter;

import java.util.ArrayList;

/**
 * The recommended apps: each row opens the app when installed, otherwise its store page.
 */
public class MoreAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_app);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(R.string.settings_more_app);
        ArrayList<AppListAdapter.AppItem> apps = new ArrayList<>();
        // R.array.more_apps holds four entries per app: icon, name, description, package.
        TypedArray array = getResources().obtainTypedArray(R.array.more_apps);
        // A group is read only when all four of its indexes exist. For example, with 10 entries
        // the loop reads groups 0–3 and 4–7, then stops at i = 8 because 11 is not below 10, so
        // the last two entries are dropped.
        for (int i = 0; i + 3 < array.length(); i += 4) {
            apps.add(new AppListAdapter.AppItem(array.getResourceId(i, 0), array.getString(i + 1),
                    array.getResourceId(i + 2, 0), array.getString(i + 3)));
        }
        // A TypedArray must be recycled after use. The items already hold the ids and strings read
        // from it, so nothing touches it afterwards.
        array.recycle();
        RecyclerView list = findViewById(R.id.rv_apps);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new AppListAdapter(this, apps));
    }
}
