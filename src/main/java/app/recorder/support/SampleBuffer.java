/*
 * Holds a short sample array allocated once at the given capacity, plus a count starting at zero.
 */
package app.recorder.support;

/*
采样数据暂存
 */
public class SampleBuffer {

    public short[] samples;
    public int count = 0;
    public int capacity;

    public SampleBuffer(int capacity) {
        this.capacity = capacity;
        samples = new short[capacity];
    }
}
