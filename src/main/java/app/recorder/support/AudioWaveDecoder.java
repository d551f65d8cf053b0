package app.recorder.support;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of filePath into at most maxSamples levels, one per output buffer,
 * stored in waveform. peakLevel keeps the largest level seen.
 */
public class AudioWaveDecoder {

    public String filePath;
    public MediaCodec codec;
    public int sampleRate;
    public int channelCount;
    public MediaExtractor extractor;
    /**
     * prepareDecoder overwrites this with 30 ms for WAV files or 100 ms for anything else.
     */
    public long timeoutUs = 100000; //100ms
    public boolean finished;
    public long sampleDurationUs;
    public int maxSamples;
    public int sampleIndex;
    public int peakLevel;
    public short[] waveform;

    /**
     * Runs synchronously until the level slots are full or end of stream is reached, then stops
     * and releases codec and extractor, also when a codec or extractor call throws. prepareDecoder
     * must run first. If no audio track was found, codec is null and this releases the extractor
     * and returns at once.
     */
    public final void decodeWaveform() {
        if (codec == null) {
            extractor.release();
            extractor = null;
            return;
        }
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        System.out.println("WaveViewSTART DECODE");
        try {
            for (;;) {
                if (finished) break;

                long outTime = extractor.getSampleTime();
                // Slot i corresponds to time i * sampleDurationUs. With 50000 us per slot and
                // sampleIndex 10, nextTime is 500000, so a sample time below 400000 triggers the seek.
                long nextTime = sampleIndex * sampleDurationUs;
                if (outTime < nextTime - 100000) {
                    System.out.println("WaveViewSEEK_TO : mIndex=" + sampleIndex
                            + ", seekTo=" + nextTime + ", sampleTime=" + outTime);
                    extractor.seekTo(nextTime, MediaExtractor.SEEK_TO_NEXT_SYNC);
                }

                // 输入
                // returns the index from 0 to the number of buffers-1, or -1 if no buffer currently available
                int index = codec.dequeueInputBuffer(timeoutUs);
                System.out.println("WaveViewdequeueInputBuffer inIndex:" + index);
                if (index >= 0) {
                    // 这里填入数据处理代码
                    // The method getInputBuffer.(inindex) returns a null in case an invalid index is specified
                    // null if the codec is in an incorrect state (not in the Configured, Flushed, or Running state),
                    // has encountered an error, or index is out of range.
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    if (buffer == null) {
                        System.out.println("WaveViewInputBuffer IS NULL");
                        // Skips the output drain for this pass and retries input on the next one.
                        continue;
                    }
                    // returns the number of bytes read, or -1 if there are no more samples to read.
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        System.out.println("WaveViewInputBuffer BUFFER_FLAG_END_OF_STREAM");
                        // An empty buffer carries end of stream. The loop exits once the output side
                        // reports that flag.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        // queueInputBuffer 在出错的情况下会抛IllegalStateException
                        // the method throws a CryptoException or IllegalStateException if call is unsuccessful.
                        // Allowed to queueInputBuffer without using a queingRequest even in asynchronous mode

                        // presentationTimeUs: presentation timestamp in microseconds for the buffer.
                        codec.queueInputBuffer(index, 0, size, outTime, 0);
                        // advance() method returns false if no more sample data is available (end of stream).
                        extractor.advance();
                    }
                }
                // 输出
                int outIndex = codec.dequeueOutputBuffer(info, timeoutUs);
                switch (outIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        System.out.println("WaveViewINFO_OUTPUT_BUFFERS_CHANGED");
                        // 在API21后不再被使用
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat format = codec.getOutputFormat();
                        System.out.println("WaveViewNew format " + format);
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        System.out.println("WaveViewdequeueOutputBuffer timed out!");
                        break;
                    default:
                        // 输出ByteBuffer Buffer不位空时，表示编码器已经成功输出已格式化的数据。
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outIndex);
                        if (outputBuffer != null) {
                            // outputBuffer is ready to be processed or rendered.
                            byte[] outData = new byte[info.size];
                            outputBuffer.get(outData);
                            outputBuffer.clear();

                            // calculate average
                            int waveNum = outData.length/2;
                            short ret = 0;
                            if (waveNum != 0) {
                                short[] waveData = new short[waveNum];
                                for (int i = 0; i < waveNum; i++) {
                                    // Each pair is read as a little-endian 16-bit sample: low byte
                                    // first, then high byte. For example, 0x34, 0x12 gives 0x1234.
                                    short s0 = outData[i*2];
                                    short s1 = outData[i*2 + 1];
                                    s0 &= 0xff;
                                    s1 &= 0xff;
                                    s1 <<= 8;
                                    s1 = (short)(s0 | s1);
                                    waveData[i] = s1;
                                }

                                // The mean of the magnitudes: samples 1000 and -200 give 600.
                                int temp = 0;
                                for (int i = 0; i < waveNum; i++) {
                                    temp += Math.abs(waveData[i]);
                                }
                                if (waveNum > 0) ret = (short)(temp / waveNum);
                            }
                            short level = (short)Math.abs(ret);
                            if (level > peakLevel) peakLevel = level;

                            // 对outputbuffer的处理完后，调用这个函数把buffer重新返回给codec类。
                            codec.releaseOutputBuffer(outIndex, false);
                            // Once all maxSamples slots are filled, this level is not stored but has
                            // already updated peakLevel. finished ends the loop on the next pass.
                            if (sampleIndex >= maxSamples) {
                                finished = true;
                            } else {
                                waveform[sampleIndex] = level;
                                sampleIndex++;
                                System.out.println("WaveViewOUT_DATA data:" + ret + ", index=" + sampleIndex + ", len=" + waveNum);
                            }
                        }
                        break;
                }

                // info.flags keeps its value from the last buffer dequeued, so this check also runs
                // after timeouts and format changes.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    System.out.println("WaveViewOutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    break;
                }
            }
        } finally {
            // codec and extractor are null afterwards. Another decode requires prepareDecoder again.
            codec.stop();
            codec.release();
            codec = null;
            extractor.release();
            extractor = null;
            finished = true;
        }
    }

    /**
     * maxSamples must be set and positive beforehand. Resets the level state, then configures a
     * decoder for the first audio track only. Throws if the file can't be opened.
     */
    public final void prepareDecoder() throws Exception {

        finished = false;
        sampleIndex = 0;
        peakLevel = 0;
        waveform = new short[maxSamples];

        // Checks the extension case-insensitively, so ".WAV" also gets 30 ms.
        timeoutUs = filePath != null && filePath.toLowerCase().endsWith(".wav")
                ? 30000 : 100000;

        extractor = new MediaExtractor();
        extractor.setDataSource(filePath);
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio")) {
                extractor.selectTrack(i);
                codec = MediaCodec.createDecoderByType(mime);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                long duration;
                // From API 29, a missing duration reads as 0. Older getLong throws when the key is
                // absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    duration = format.getLong(MediaFormat.KEY_DURATION, 0);
                } else {
                    duration = format.getLong(MediaFormat.KEY_DURATION);
                }
                // A 60,000,000 us track with maxSamples 600 gives 100,000 us per slot. An unknown
                // duration falls back to one slot per second.
                sampleDurationUs = duration == 0 ? 1000000 : duration / maxSamples;

                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256);
                codec.configure(format, null, null, 0);
                break;
            }
        }
    }
}
