/*
 * Checks the tag management page against the tags file it reads and writes: listing, renaming
 * through RenameCallback, and deleting through a row's popup, reading the file back after each
 * change. flush waits up to 10 s for a marker task on the TaskHandler worker, then idles the main
 * looper, because tag changes are written on the worker and the list updates on the main thread.
 */
package com.solvavan.superrecorder.activity;

import static app.TestSupport.writeTags;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.adapter.RenameCallback;
import app.common.task.TaskHandler;
import app.recorder.core.TagManager;
import app.util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class ManagerTagActivityTest {

    private static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskHandler.sendEmpty((what, a1, a2, obj) -> done.countDown(), 0);
        // If the wait times out, flush still returns and the assertions that follow fail.
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRenamesAndDeletesTags() throws Exception {
        // Storage permissions are granted before the page is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = writeTags("1>>one,,2>>two");
        // Resetting TagManager makes it read the file just written.
        TagManager.instance = null;

        ManagerTagActivity activity = Robolectric.buildActivity(ManagerTagActivity.class).setup().get();
        flush();
        RecyclerView list = activity.findViewById(R.id.rv_tags);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Row 0 shows "two", the second entry in the file.
        assertEquals("two", ((TextView) row.itemView.findViewById(R.id.tv_tag)).getText().toString());

        // The rename dialog's result, with a separator the name rules replace.
        new RenameCallback(activity.adapter, 0).onResult("deux>>2");
        flush();
        assertEquals("1>>one,,2>>deux:2", ViewUtils.readText(file));

        // Row 1's popup: Delete is its first item.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content may be the ListView itself or may contain it.
        ListView items = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : popup.getContentView().findViewById(android.R.id.list);
        items.performItemClick(null, 0, 0);
        flush();
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting row 1, tag one, leaves only tag 2 in the file.
        assertEquals("2>>deux:2", ViewUtils.readText(file));
    }
}
