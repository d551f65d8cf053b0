/*
 * Shows the account's bill entries. start passes a deductions-only flag as an extra, and onCreate
 * hands it to BillSource.load. The load's callback refreshes the adapter, which reads from the
 * same BillSource.
 */
package com.solvavan.superrecorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import app.adapter.BillListAdapter;
import app.recognizer.BillSource;

/**
 * The account's top-ups and deductions.
 */
public class BillActivity extends BaseActivity {
    /**
     * The adapter is given this same object, so filling it and then notifying is enough to redraw.
     */
    public BillSource bills = new BillSource();
    public BillListAdapter adapter;

    // deductionsOnly leaves the top-ups out.
    public static void start(Activity activity, boolean deductionsOnly) {
        Intent intent = new Intent(activity, BillActivity.class);
        intent.putExtra("deductions_only", deductionsOnly);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        RecyclerView list = (RecyclerView) findViewById(R.id.rv_bill);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BillListAdapter(bills);
        list.setAdapter(adapter);
        // A missing extra counts as false, so all entries are shown.
        bills.load(getIntent().getBooleanExtra("deductions_only", false), adapter::notifyDataSetChanged);
    }
}
