/*
 * Holds a pair of int start and end bounds.
 */
package app.audio.file;

public class Segment {
    public int start;
    public int end;
    public Segment(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
