/*
 * Tests the recordings list page over three stored recordings and two tags. setUp writes the tags
 * file, loads both managers, adds a, b and c with date values 2, 1 and 3, renames row 0 to c with
 * tag 1, then opens the page. idle pumps the main looper and then measures and lays out the
 * RecyclerView at 1080×1920, because view holders exist only after layout. names joins the row
 * titles so that order is checked as one string such as "cba". The tests cover renaming with a
 * tag, deleting, tags after a restart, selection mode, sorting, filtering, importing and search.
 */
package com.solvavan.superrecorder.activity;

import static app.TestSupport.audio;
import static app.TestSupport.flush;
import static app.TestSupport.mountStorage;
import static app.TestSupport.writeTags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liuyun.record.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import app.audio.file.Marker;
import app.common.task.TaskHandler;
import app.recorder.core.RecordManager;
import app.recorder.core.TagManager;
import app.util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class MyAudioActivityTest {
    RecordManager rm;
    MyAudioActivity activity;
    RecyclerView list;

    static ArrayList<Marker> marks(int n) {
        ArrayList<Marker> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Marks fall at 1000 ms steps: 1000, 2000, and so on.
            list.add(new Marker(1000 * (i + 1), "m" + i));
        }
        return list;
    }

    /** Stored recordings a, b, c (shown c, b, a) and the tags work (1) and home (2); c is tagged 1. */
    @Before
    public void setUp() throws Exception {
        mountStorage();
        RecordManager.instance = null;
        TagManager.instance = null;
        writeTags("1>>work,,2>>home");
        rm = RecordManager.getInstance();
        TagManager.getInstance();
        flush();
        rm.addRecord(audio("a.wav", 100).getPath(), 1000, 2, marks(2), null, 0, 2);
        rm.addRecord(audio("b.wav", 300).getPath(), 1000, 1, null, null, 0, 0);
        rm.addRecord(audio("c.wav", 200).getPath(), 1000, 3, marks(1), null, 0, 1);
        // The last record added sits at row 0. It is named c and given tag 1, "work".
        rm.editRecord(0, "c", "1");
        flush();
        activity = Robolectric.buildActivity(MyAudioActivity.class).setup().get();
        list = activity.findViewById(R.id.rv_audios);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Without measure and layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    String names() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            sb.append(((TextView) row.findViewById(R.id.tv_title)).getText());
        }
        return sb.toString();
    }

    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listRenamesWithTagAndDeletesWithConfirm() throws Exception {
        assertEquals("cba", names());
        // Row 1 is b.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ic_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_title)).setText("bee");
        rename.findViewById(R.id.tag_click_view).performClick();
        ViewGroup tagViews = ShadowDialog.getLatestDialog().findViewById(R.id.ll_root);
        // The tag picker's rows carry tag ids as view tags; "2" is home.
        tagViews.findViewWithTag("2").performClick();
        confirm();
        assertEquals("home", ((TextView) rename.findViewById(R.id.tv_tag)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) rename).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Renamed", ShadowToast.getTextOfLatestToast());
        // The titles now read c, bee, a.
        assertEquals("cbeea", names());
        assertEquals("2", rm.getRecord(1).getTags());
        // Renaming also moves the audio file to bee.wav.
        assertTrue(new File(ViewUtils.getRecordDirectory(), "bee.wav").exists());

        // The row menu's delete asks first.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ic_item_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
                : popup.getContentView().findViewById(android.R.id.list);
        // Item 4 is delete, and nothing is removed until the dialog is confirmed.
        items.performItemClick(null, 4, 0);
        assertEquals(3, rm.getCount());
        confirm();
        idle();
        assertEquals("ca", names());
        // The file goes with the row.
        assertFalse(new File(ViewUtils.getRecordDirectory(), "bee.wav").exists());
    }

    @Test
    public void rowsShowTheirTagsAfterARestart() throws Exception {
        // As after a restart: the rows are loaded, the tags file is read only after they show.
        TagManager.instance = null;
        RecordManager.instance = null;
        RecordManager.getInstance();
        flush();
        Semaphore shown = new Semaphore(0);
        // Blocks the worker until the page has shown, so any tag load queued behind this task runs
        // only afterwards.
        TaskHandler.sendEmpty((what, a1, a2, obj) -> shown.acquireUninterruptibly(), 0);
        activity = Robolectric.buildActivity(MyAudioActivity.class).setup().get();
        list = activity.findViewById(R.id.rv_audios);
        idle();
        shown.release();
        // Releasing the worker lets the tag load finish; the row shown earlier must pick up its
        // tag.
        flush();
        idle();
        TextView tag = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_tag);
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals("work", tag.getText().toString());
    }

    @Test
    public void selectionModeDeletesTheSelected() throws Exception {
        // Long-pressing row 2 (a) enters selection mode with one row selected.
        list.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        idle();
        assertEquals("Select (1)", activity.getTitle().toString());
        // Trim is enabled for a single selection and disabled once all three are selected.
        assertTrue(activity.findViewById(R.id.ic_trim).isEnabled());
        activity.selectCheckBox.setChecked(true);
        assertEquals("Select (3)", activity.getTitle().toString());
        assertFalse(activity.findViewById(R.id.ic_trim).isEnabled());
        activity.findViewById(R.id.ic_delete).performClick();
        confirm();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertFalse(activity.selectionMode);
        // Deleting the selected rows removes their files and ends selection mode.
        assertFalse(new File(ViewUtils.getRecordDirectory(), "a.wav").exists());
    }

    @Test
    public void sortsByEachBasisAndFiltersByTag() throws Exception {
        // The expected title order for each of the four sort choices, in dialog order.
        String[] orders = {"cba", "cab", "bca", "acb"};
        for (int basis = 0; basis < 4; basis++) {
            activity.findViewById(R.id.ic_sort).performClick();
            ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            shadowOf(choices).performItemClick(basis);
            idle();
            assertEquals(orders[basis], names());
        }

        activity.findViewById(R.id.ic_filter).performClick();
        ViewGroup tagViews = ShadowDialog.getLatestDialog().findViewById(R.id.ll_root);
        tagViews.findViewWithTag("1").performClick();
        idle();
        // Filtering by tag 1 leaves only c, and the tag bar shows "work" until it is cleared.
        assertEquals("c", names());
        assertEquals(View.VISIBLE, activity.tagLayout.getVisibility());
        assertEquals("work", activity.tagText.getText().toString());
        activity.findViewById(R.id.ic_clear).performClick();
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.tagLayout.getVisibility());
    }

    @Test
    public void importsAPickedFileAndFindsItBySearch() throws Exception {
        // A 3-byte file in the cache directory stands as the picked document.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "talk.mp3");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).clickMenuItem(R.id.action_import);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Returns the file's URI as the picker's result.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        // The imported recording is listed first.
        assertEquals("talkcba", names());
        File copy = new File(ViewUtils.getRecordDirectory(), "talk.mp3");
        assertEquals(3, copy.length());
        // The copy keeps all 3 bytes, and the new row's audio has from-flag 2.
        assertEquals(2, rm.getRecord(0).audio.getFromFlag());

        activity.findViewById(R.id.ic_search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        ActivityController<SearchAudioActivity> controller = Robolectric.buildActivity(SearchAudioActivity.class, search).setup();
        SearchAudioActivity page = controller.get();
        ((EditText) page.findViewById(R.id.et_search)).setText("TA");
        RecyclerView results = page.findViewById(R.id.rv_audios);
        // The results list needs layout before its holders can be clicked.
        results.measure(0, 0);
        results.layout(0, 0, 1080, 1920);
        assertEquals(1, results.getAdapter().getItemCount());
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(AudioPlayActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Destroying the controller closes the search page at the end of the test.
        controller.destroy();
    }
}
