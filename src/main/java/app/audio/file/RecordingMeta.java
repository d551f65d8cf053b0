/*
 * Holds a recording's id, source flag, creation time and list of segments; the list passed to the
 * constructor is kept as the same object, not copied.
 */
package app.audio.file;

import java.util.ArrayList;

public class RecordingMeta {
    public int id;
    public int fromFlag;
    public long createTime;
    public ArrayList<Segment> segments;

    public RecordingMeta(int id, String title, int fromFlag, int channel, long createTime, ArrayList<Segment> segments) {
        this.id = id;
        this.fromFlag = fromFlag;
        this.createTime = createTime;
        this.segments = segments;
    }

    public int getFromFlag() {
        return fromFlag;
    }

    public int getId() {
        return id;
    }
}
