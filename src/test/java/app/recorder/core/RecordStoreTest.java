/*
 * Exercises the record and tag managers against real files on mounted storage. The tests add
 * recordings with marker and text side files, reload them from the database, rename, delete,
 * filter by tag, sort, and save tags to their file. Both managers load and save on a background
 * worker, so the tests call flush() to wait for it. reload() swaps in a fresh manager to prove
 * what reached the database. Setup drains work left by earlier tests and deletes the tag file so
 * each test starts with no tags.
 */
package app.recorder.core;

import static app.TestSupport.audio;
import static app.TestSupport.flush;
import static app.TestSupport.mountStorage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.audio.file.AudioFileEntry;
import app.audio.file.Marker;
import app.common.task.TaskHandler;
import app.recognizer.SpeechSegment;
import app.recorder.support.AudioUtils;
import app.util.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Before
    public void setUp() throws InterruptedException {
        flush(); // what earlier tests left on the worker
        mountStorage();
        RecordManager.instance = null;
        TagManager.instance = null;
        // Removes tags saved by earlier tests, so the fresh tag manager loads none.
        ViewUtils.delete(new File(ViewUtils.getStorageRoot(), "db/tags"));
    }

    /** A new manager that loads the rows from the database. */
    private static RecordManager reload() throws InterruptedException {
        // Dropping the singleton makes getInstance build a manager that reads its rows on the
        // worker; flush waits for that load to finish.
        RecordManager.instance = null;
        RecordManager rm = RecordManager.getInstance();
        flush();
        return rm;
    }

    /** The side files are written on their own threads. */
    private static void awaitSideFiles(File audio) throws InterruptedException {
        // Polls for up to 200 × 10 ms until both the marker file and the text file hold data.
        for (int i = 0; i < 200 && !(ViewUtils.getMarkerFile(audio).length() > 0
                && ViewUtils.getTextFile(audio).length() > 0); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Adds a with two marks and one text line, c with neither, and b with one mark, in that order.
     * It then waits for a's side files and for the worker.
     */
    private static RecordManager addThree() throws Exception {
        RecordManager rm = reload();
        ArrayList<Marker> marks = new ArrayList<>();
        marks.add(new Marker(1500, "m1"));
        marks.add(new Marker(2500, "m2"));
        SpeechSegment line = new SpeechSegment();
        line.text = "hello";
        line.end = 900;
        ArrayList<SpeechSegment> texts = new ArrayList<>();
        texts.add(line);
        File a = audio("a.m4a", 200);
        rm.addRecord(a.getPath(), 1000, 2, marks, texts, 0, 2);
        rm.addRecord(audio("c.m4a", 300).getPath(), 3000, 1, null, null, 0, 0);
        rm.addRecord(audio("b.m4a", 100).getPath(), 2000, 3, new ArrayList<>(marks.subList(0, 1)), null, 0, 1);
        awaitSideFiles(a);
        flush();
        return rm;
    }

    @Test
    public void addedRecordsReloadNewestFirstWithSideFiles() throws Exception {
        addThree();
        RecordManager rm = reload();
        assertEquals(3, rm.getCount());
        // Newest first reverses the adding order a, c, b, so b is row 0 and a is row 2.
        assertEquals("b", rm.getRecord(0).getName());
        AudioFileEntry a = rm.getRecord(2);
        assertEquals("a", a.getName());
        // a's second mark, its mark count and its text line all survive the reload.
        assertEquals(2500, a.marks.get(1).position);
        assertEquals(2, a.markCount);
        assertEquals("hello", a.textLines.get(0).text);
    }

    @Test
    public void renameKeepsExtensionMovesSideFilesAndSetsTag() throws Exception {
        RecordManager rm = addThree();
        File old = new File(rm.getRecord(2).getPath());
        // A waveform file is written first so the test can check that the rename carries it along.
        AudioUtils.getInstance().writeWaveform(1, AudioUtils.getInstance().getWaveformFile(old.getPath()), wave());
        // A name that is taken fails and changes nothing.
        assertFalse(rm.editRecord(2, "b", "7"));
        assertNull(rm.getRecord(2).getTags());

        // The new name keeps a's .m4a extension, and the marker, text and waveform files follow
        // the audio file.
        assertTrue(rm.editRecord(2, "renamed", "7"));
        File renamed = new File(old.getParentFile(), "renamed.m4a");
        assertTrue(renamed.exists() && !old.exists());
        assertTrue(ViewUtils.getMarkerFile(renamed).exists() && !ViewUtils.getMarkerFile(old).exists());
        assertTrue(ViewUtils.getTextFile(renamed).exists() && !ViewUtils.getTextFile(old).exists());
        assertTrue(AudioUtils.getInstance().getWaveformFile(renamed.getPath()).exists());
        // Lets the rename and the tag reach the database before reloading.
        flush();

        AudioFileEntry e = reload().getRecord(2);
        assertEquals(renamed.getPath(), e.getPath());
        assertEquals("renamed", e.getName());
        assertEquals("7", e.getTags());
        assertEquals(2, e.marks.size());
        assertEquals("hello", e.textLines.get(0).text);
    }

    @Test
    public void deleteRemovesFilesAndRows() throws Exception {
        RecordManager rm = addThree();
        File a = new File(rm.getRecord(2).getPath());
        File wave = AudioUtils.getInstance().getWaveformFile(a.getPath());
        AudioUtils.getInstance().writeWaveform(1, wave, wave());
        // Deleting a also removes its marker, text and waveform files.
        assertTrue(rm.deleteRecord(2));
        assertFalse(a.exists() || ViewUtils.getMarkerFile(a).exists() || ViewUtils.getTextFile(a).exists()
                || wave.exists());
        flush();
        assertEquals(2, reload().getCount());

        // reload() replaced the singleton, so the current manager is fetched again.
        rm = RecordManager.getInstance();
        File b = new File(rm.getRecord(0).getPath());
        rm.deleteRecords(new ArrayList<>(rm.visibleRecords));
        assertFalse(b.exists());
        flush();
        assertEquals(0, reload().getCount());
    }

    @Test
    public void tagFilterAndSortOrders() throws Exception {
        RecordManager rm = addThree();
        TagManager tags = TagManager.getInstance();
        flush();
        TagManager.Tag work = tags.addTag("work");
        // In newest-first order row 1 is c, so only c gets the work tag.
        assertTrue(rm.editRecord(1, "c", work.key));

        rm.setTagFilter(work.key);
        assertEquals(1, rm.getCount());
        assertEquals("c", rm.getRecord(0).getName());
        assertEquals("c", rm.getVisibleRecord(0).getName());
        assertEquals("work", rm.getTagDisplayName());
        rm.setTagFilter(null);
        assertEquals(3, rm.getCount());

        // As the list page sorts: every order descending.
        assertEquals("[c, b, a]", sorted(rm, 0));
        // For orders 0 to 2 the expected lists follow descending 3000/2000/1000 from addRecord's
        // second argument, 3/2/1 from its third, and 300/200/100 given to audio().
        assertEquals("[b, a, c]", sorted(rm, 1));
        assertEquals("[c, a, b]", sorted(rm, 2));
        assertEquals("[a, b, c]", sorted(rm, 3));

        // Under a filter, an untagged recording or import is kept but no row is announced.
        rm.setTagFilter(work.key);
        // A one-element array lets the anonymous listener add to the count.
        int[] inserted = {0};
        rm.listener = new RecordManager.AudioListener() {
            public void onDataChanged() {
            }

            public void onItemRangeChanged(int start, int count) {
            }

            public void onItemRangeRemoved(int start, int count) {
            }

            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        };
        rm.addRecord(audio("d.m4a", 50).getPath(), 500, 4, null, null, 0, 0);
        rm.addFiles(new ArrayList<>(Collections.singletonList(audio("e.m4a", 50).getPath())));
        // Neither d nor e carries the work tag, so both are kept, but no insert is announced and
        // the filtered count stays 1.
        assertEquals(0, inserted[0]);
        assertEquals(1, rm.getCount());
        flush();

        // A filter chosen while the rows load still applies once they are in.
        RecordManager.instance = null;
        rm = RecordManager.getInstance();
        // The filter is set before flush lets the load finish. All five rows, a to e, still load,
        // and the filter leaves only c.
        rm.setTagFilter(work.key);
        flush();
        assertEquals(5, rm.allRecords.size());
        assertEquals(1, rm.getCount());
    }

    private static String sorted(RecordManager rm, int order) {
        // Sorts the manager's visible list in place with its own comparator and then lists the
        // names.
        Collections.sort(rm.visibleRecords, (o1, o2) -> RecordManager.compareRecords(order, o1, o2));
        ArrayList<String> names = new ArrayList<>();
        for (AudioFileEntry e : rm.visibleRecords) {
            names.add(e.getName());
        }
        return names.toString();
    }

    @Test
    public void tagFileRoundTripWithNameRules() throws Exception {
        TagManager tags = TagManager.getInstance();
        flush();
        // An empty name adds no tag.
        assertNull(tags.addTag(""));
        // The file puts >> between key and name and ,, between tags, so those sequences inside a
        // name become : and _, which gives home_work:x.
        TagManager.Tag first = tags.addTag("home,,work>>x");
        // The 2 ms pause keeps the two additions apart in time.
        Thread.sleep(2);
        TagManager.Tag second = tags.addTag("b");
        flush();
        assertEquals("home_work:x", first.name);
        assertEquals(first.key + ">>home_work:x,," + second.key + ">>b", ViewUtils.readText(tags.getTagsFile()));

        TagManager.instance = null;
        tags = TagManager.getInstance();
        flush();
        // After reloading, second, the tag added later, is listed first.
        assertEquals(second.key, tags.tags.get(0).key);
        assertEquals("home_work:x", tags.getTagName(first.key));
        // A null key gives the no-tag label.
        assertEquals(ViewUtils.getString(com.liuyun.record.R.string.no_tag), tags.getTagName(null));

        // Deleting every tag empties the file, so none comes back.
        tags.tags.clear();
        // Message 2 asks the manager to save, and the worker writes the now-empty list.
        TaskHandler.sendEmpty(tags, 2);
        flush();
        assertEquals("", ViewUtils.readText(tags.getTagsFile()));
    }

    private static AudioUtils.Waveform wave() {
        // Three samples, with peak set to the largest of them, 5.
        AudioUtils.Waveform w = new AudioUtils.Waveform();
        w.samples = new short[]{1, 5, 3};
        w.peak = 5;
        return w;
    }
}
