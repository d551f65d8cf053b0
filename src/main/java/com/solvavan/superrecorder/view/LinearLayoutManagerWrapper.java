/*
 * Subclasses LinearLayoutManager only to wrap onLayoutChildren, logging an
 * IndexOutOfBoundsException under the tag LinearLayoutManager instead of letting it escape.
 */
package com.solvavan.superrecorder.view;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The lists change under their adapters (records added or removed before the notify), which
 * RecyclerView reports as an inconsistency during layout; that layout pass is dropped instead of
 * crashing, and the notify that follows lays the list out again.
 */
public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught; any other exception still propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w("LinearLayoutManager", e);
        }
    }
}
