/*
 * Checks that a "start,end:text" line parses into a final segment and serializes back unchanged,
 * that malformed lines give null, and that a copy read back from a parcel serializes to the same
 * line.
 */
package app.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechSegmentTest {
    @Test
    public void textLineRoundTripsAndBadLinesAreRejected() {
        // Only the first colon ends the times, so the text keeps its own "a: b".
        SpeechSegment s = SpeechSegment.parse("120,480:a: b");
        assertTrue(s.isFinal);
        assertEquals(120, s.start);
        assertEquals(480, s.end);
        assertEquals("a: b", s.text);
        assertEquals("120,480:a: b", s.serialize());

        for (String bad : new String[]{"", "120,480", "120,480:", "1,2,3:x", "a,b:x"}) {
            assertNull(bad, SpeechSegment.parse(bad));
        }

        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(s.serialize(), SpeechSegment.CREATOR.createFromParcel(p).serialize());
    }
}
