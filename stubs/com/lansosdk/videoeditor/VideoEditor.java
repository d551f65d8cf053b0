// Stands in for the LanSo video editor SDK (a commercial library no registry serves), for its repair of an
// interrupted recording: the whole frames of a truncated WAV, AAC (ADTS), AMR, MP3 or M4A file go into a playable copy;
// and for its audio cut and volume change.
package com.lansosdk.videoeditor;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class VideoEditor {

    public interface OnProgessListener {
        void onProgress(VideoEditor editor, int percent);
    }

    private static final int ADTS = 0, MP3 = 1, AMR = 2;
    private static final int[] AMR_NB_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] AMR_WB_SIZES = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};
    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnProgessListener listener;
    private volatile boolean cancelled;
    private long total;
    private long done;
    private int percent;
    private int[] amrSizes;
    // The cut's range; the whole file by default.
    private long fromUs, toUs = Long.MAX_VALUE;
    // The volume job's PCM source (a WAV stream, an MP3 stream and jump3r's decoder, or an extractor
    // and its decoder) and AAC encoder.
    private DataInputStream wav;
    private InputStream mp3In;
    private MPGLib mpg;
    private MPGLib.mpstr_tag mp3;
    private final MP3Data mp3Data = new MP3Data();
    private final short[][] mp3Pcm = new short[2][1152];
    private long wavLeft, frames;
    private MediaExtractor extractor;
    private MediaCodec decoder, encoder;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int rate, channels;
    private boolean inputDone, decoded;

    public void setOnProgessListener(OnProgessListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Writes the playable part of in to out, reporting progress on the main thread. Returns out,
     * or null when nothing playable is left or on cancel.
     */
    public String executeRecovery(String in, String out) {
        total = new File(in).length();
        done = 0;
        percent = -1;
        String name = in.toLowerCase();
        boolean ok;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(in)));
             OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
            if (name.endsWith(".wav")) {
                ok = copyWav(input, output);
            } else if (name.endsWith(".m4a")) {
                ok = copyBoxes(input, output);
            } else {
                ok = copyFrames(input, output, name.endsWith(".mp3") ? MP3 : name.endsWith(".amr") ? AMR : ADTS);
            }
        } catch (IOException e) {
            ok = false;
        }
        if (!ok || cancelled) {
            new File(out).delete();
            return null;
        }
        return out;
    }

    // A fresh header with the sizes of the whole sample frames that are there.
    private boolean copyWav(DataInputStream in, OutputStream out) throws IOException {
        byte[] head = new byte[12];
        in.readFully(head);
        if (!"RIFF".equals(new String(head, 0, 4)) || !"WAVE".equals(new String(head, 8, 4))) {
            return false;
        }
        long pos = 12;
        byte[] fmt = null;
        while (true) {
            in.readFully(head, 0, 8);
            long size = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            pos += 8;
            if ("data".equals(new String(head, 0, 4))) {
                long data = total - pos;
                if (size > 0 && size < data) {
                    data = size;
                }
                if (fmt == null || fmt.length < 16) {
                    return false;
                }
                int align = ByteBuffer.wrap(fmt, 12, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                data -= data % Math.max(align, 1);
                if (data <= 0) {
                    return false;
                }
                out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                        .put("RIFF".getBytes()).putInt((int) (data + 36)).put("WAVEfmt ".getBytes())
                        .putInt(16).put(fmt, 0, 16).put("data".getBytes()).putInt((int) data).array());
                return copy(in, out, data);
            }
            byte[] body = new byte[(int) (size + (size & 1))];
            in.readFully(body);
            pos += body.length;
            if ("fmt ".equals(new String(head, 0, 4))) {
                fmt = body;
            }
        }
    }

    // The complete top-level boxes; playable only with both the sample table and the samples.
    private boolean copyBoxes(DataInputStream in, OutputStream out) throws IOException {
        boolean moov = false, mdat = false;
        long pos = 0;
        byte[] head = new byte[16];
        while (!cancelled) {
            try {
                in.readFully(head, 0, 8);
            } catch (EOFException e) {
                break;
            }
            long size = ByteBuffer.wrap(head, 0, 4).getInt() & 0xFFFFFFFFL;
            int headLength = 8;
            if (size == 1) {
                in.readFully(head, 8, 8);
                size = ByteBuffer.wrap(head, 8, 8).getLong();
                headLength = 16;
            } else if (size == 0) {
                size = total - pos;
            }
            if (size < headLength || pos + size > total) {
                break;
            }
            String type = new String(head, 4, 4);
            out.write(head, 0, headLength);
            progress(headLength);
            if (!copy(in, out, size - headLength)) {
                break;
            }
            moov |= "moov".equals(type);
            mdat |= "mdat".equals(type);
            pos += size;
        }
        return moov && mdat;
    }

    // The whole frames up to the first broken or cut one.
    private boolean copyFrames(DataInputStream in, OutputStream out, int kind) throws IOException {
        byte[] frame = new byte[8192];
        if (kind == AMR) {
            in.readFully(frame, 0, 6);
            amrSizes = AMR_NB_SIZES;
            if (!"#!AMR\n".equals(new String(frame, 0, 6))) {
                in.readFully(frame, 6, 3);
                if (!"#!AMR-WB\n".equals(new String(frame, 0, 9))) {
                    return false;
                }
                amrSizes = AMR_WB_SIZES;
            }
            out.write(frame, 0, amrSizes == AMR_NB_SIZES ? 6 : 9);
        }
        int headLength = kind == ADTS ? 7 : kind == MP3 ? 4 : 1;
        boolean any = false;
        long time = 0;
        while (!cancelled && time < toUs) {
            try {
                in.readFully(frame, 0, headLength);
                int length = frameLength(kind, frame);
                if (length < headLength) {
                    break;
                }
                in.readFully(frame, headLength, length - headLength);
                // A cut keeps only the frames that start from fromUs on.
                if (time >= fromUs) {
                    out.write(frame, 0, length);
                    any = true;
                }
                time += frameMicros(kind, frame);
                progress(length);
            } catch (EOFException e) {
                break;
            }
        }
        return any;
    }

    // -1 when h does not start a frame.
    private int frameLength(int kind, byte[] h) {
        if (kind == AMR) {
            return (h[0] & 0x83) != 0 ? -1 : 1 + amrSizes[(h[0] >> 3) & 15];
        }
        if ((h[0] & 0xFF) != 0xFF) {
            return -1;
        }
        if (kind == ADTS) {
            return (h[1] & 0xF6) != 0xF0 ? -1 : (h[3] & 3) << 11 | (h[4] & 0xFF) << 3 | (h[5] & 0xFF) >> 5;
        }
        // MPEG audio layer III: version 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5
        int version = (h[1] >> 3) & 3;
        int kbps = (version == 3 ? MP3_KBPS_V1 : MP3_KBPS_V2)[(h[2] >> 4) & 15];
        int rateIndex = (h[2] >> 2) & 3;
        if ((h[1] & 0xE6) != 0xE2 || version == 1 || kbps == 0 || rateIndex == 3) {
            return -1;
        }
        int rate = new int[]{44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        return (version == 3 ? 144 : 72) * kbps * 1000 / rate + ((h[2] >> 1) & 1);
    }

    private boolean copy(DataInputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[65536];
        while (length > 0 && !cancelled) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) {
                return false;
            }
            out.write(buffer, 0, n);
            length -= n;
            progress(n);
        }
        return length == 0;
    }

    private void progress(long n) {
        done += n;
        int p = (int) (done * 100 / Math.max(total, 1));
        if (p != percent && listener != null) {
            percent = p;
            handler.post(() -> listener.onProgress(this, p));
        }
    }

    /**
     * Copies startMs..endMs of in into out in the same format, without re-encoding: WAV by bytes,
     * AAC (ADTS), MP3 and AMR by whole frames, M4A by samples. Returns out, or null on failure or
     * cancel.
     */
    public String executeAudioCut(String in, String out, long startMs, long endMs) {
        total = new File(in).length();
        done = 0;
        percent = -1;
        String name = in.toLowerCase();
        boolean ok;
        try {
            if (name.endsWith(".m4a")) {
                ok = cutSamples(in, out, startMs * 1000, endMs * 1000);
            } else {
                try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(in)));
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
                    if (name.endsWith(".wav")) {
                        ok = cutWav(input, output, startMs, endMs);
                    } else {
                        fromUs = startMs * 1000;
                        toUs = endMs * 1000;
                        ok = copyFrames(input, output, name.endsWith(".mp3") ? MP3 : name.endsWith(".amr") ? AMR : ADTS);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            ok = false;
        }
        if (!ok || cancelled) {
            new File(out).delete();
            return null;
        }
        return out;
    }

    /**
     * Every sample of in times gain, clipped, into out: WAV when out ends with .wav, else AAC with
     * ADTS headers. in is read by hand when WAV (16-bit), decoded by jump3r when MP3, else through
     * MediaExtractor and MediaCodec. Returns out, or null on failure or cancel.
     */
    public String executeAudioVolume(String in, String out, float gain) {
        done = 0;
        percent = -1;
        boolean wavOut = out.toLowerCase().endsWith(".wav");
        boolean ok;
        long size = 0;
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(out))) {
            openPcm(in);
            if (wavOut) {
                output.write(new byte[44]);
            }
            byte[] pcm;
            while (!cancelled && (pcm = readPcm()) != null) {
                ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                for (int i = 0; i < samples.limit(); i++) {
                    samples.put(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples.get(i) * gain))));
                }
                if (wavOut) {
                    output.write(pcm);
                } else {
                    encode(pcm, output);
                }
                size += pcm.length;
            }
            if (encoder != null && !cancelled) {
                encode(null, output);
            }
            ok = size > 0;
        } catch (IOException | RuntimeException e) {
            ok = false;
        } finally {
            release();
        }
        if (ok && !cancelled && wavOut) {
            try (RandomAccessFile file = new RandomAccessFile(out, "rw")) {
                file.write(wavHeader(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1)
                        .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                        .putShort((short) (channels * 2)).putShort((short) 16).array(), size));
            } catch (IOException e) {
                ok = false;
            }
        }
        if (!ok || cancelled) {
            new File(out).delete();
            return null;
        }
        return out;
    }

    private static byte[] wavHeader(byte[] fmt, long size) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt((int) (size + 36))
                .put("WAVEfmt ".getBytes()).putInt(16).put(fmt, 0, 16).put("data".getBytes()).putInt((int) size).array();
    }

    // Reads up to the data chunk; its fmt chunk, with the data size in bytes 16..23.
    private static byte[] readWavHeader(DataInputStream in) throws IOException {
        byte[] head = new byte[12];
        in.readFully(head);
        if (!"RIFF".equals(new String(head, 0, 4)) || !"WAVE".equals(new String(head, 8, 4))) {
            throw new IOException("not a WAV file");
        }
        byte[] fmt = null;
        while (true) {
            in.readFully(head, 0, 8);
            int size = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if ("data".equals(new String(head, 0, 4)) && fmt != null) {
                // An unfinished recording has size 0 here: then the data runs to the end.
                return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put(fmt, 0, 16)
                        .putLong(size == 0 ? Long.MAX_VALUE : size & 0xFFFFFFFFL).array();
            }
            byte[] body = new byte[size + (size & 1)];
            in.readFully(body);
            if ("fmt ".equals(new String(head, 0, 4)) && size >= 16) {
                fmt = body;
            }
        }
    }

    private boolean cutWav(DataInputStream in, OutputStream out, long startMs, long endMs) throws IOException {
        ByteBuffer fmt = ByteBuffer.wrap(readWavHeader(in)).order(ByteOrder.LITTLE_ENDIAN);
        long rate = fmt.getInt(4), align = Math.max(fmt.getShort(12), 1);
        long from = startMs * rate / 1000 * align;
        long length = Math.min(endMs * rate / 1000 * align, fmt.getLong(16) / align * align) - from;
        while (from > 0) {
            long n = in.skip(from);
            if (n <= 0) {
                return false;
            }
            from -= n;
        }
        total = length;
        out.write(wavHeader(fmt.array(), length));
        return length > 0 && copy(in, out, length);
    }

    // The samples that start within fromUs..toUs, timed from the cut's start.
    private boolean cutSamples(String in, String out, long fromUs, long toUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(in);
            extractor.selectTrack(0);
            muxer = new MediaMuxer(out, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = muxer.addTrack(extractor.getTrackFormat(0));
            muxer.start();
            extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            boolean any = false;
            while (!cancelled && (sample.size = extractor.readSampleData(buffer, 0)) >= 0
                    && extractor.getSampleTime() < toUs) {
                if (extractor.getSampleTime() >= fromUs) {
                    sample.presentationTimeUs = extractor.getSampleTime() - fromUs;
                    sample.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(track, buffer, sample);
                    any = true;
                }
                progress(sample.size);
                extractor.advance();
            }
            muxer.stop();
            return any;
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    private void openPcm(String in) throws IOException {
        if (in.toLowerCase().endsWith(".wav")) {
            wav = new DataInputStream(new BufferedInputStream(new FileInputStream(in)));
            ByteBuffer fmt = ByteBuffer.wrap(readWavHeader(wav)).order(ByteOrder.LITTLE_ENDIAN);
            if (fmt.getShort(0) != 1 || fmt.getShort(14) != 16) {
                throw new IOException("not 16-bit PCM");
            }
            channels = fmt.getShort(2);
            rate = fmt.getInt(4);
            wavLeft = fmt.getLong(16);
            total = Math.min(wavLeft, new File(in).length());
            return;
        }
        total = new File(in).length();
        if (in.toLowerCase().endsWith(".mp3")) {
            // The rate and channels come with the first frame.
            mp3In = new BufferedInputStream(new FileInputStream(in));
            mpg = new MPGLib();
            Interface mpgInterface = new Interface();
            Common common = new Common();
            mpg.setModules(mpgInterface, common);
            mpgInterface.setModules(new VBRTag(), common);
            mp3 = mpg.hip_decode_init();
            return;
        }
        extractor = new MediaExtractor();
        extractor.setDataSource(in);
        extractor.selectTrack(0);
        MediaFormat format = extractor.getTrackFormat(0);
        rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
    }

    // The next PCM bytes, or null at the end.
    private byte[] readPcm() throws IOException {
        if (wav != null) {
            byte[] pcm = new byte[(int) Math.min(wavLeft, 8192)];
            int n = 0;
            for (int r; n < pcm.length && (r = wav.read(pcm, n, pcm.length - n)) > 0; ) {
                n += r;
            }
            if (n <= 0) {
                return null;
            }
            wavLeft -= n;
            progress(n);
            return n == pcm.length ? pcm : Arrays.copyOf(pcm, n & ~1);
        }
        if (mp3 != null) {
            // One frame a call; 0 asks for more of the file, which goes in once.
            byte[] chunk = new byte[4096];
            int n = 0;
            while (!cancelled) {
                int count = mpg.hip_decode1_headers(mp3, chunk, n, mp3Pcm[0], mp3Pcm[1], mp3Data);
                if (count < 0) {
                    throw new IOException("broken MP3 frame");
                }
                if (count > 0) {
                    rate = mp3Data.samplerate;
                    channels = mp3Data.stereo;
                    ByteBuffer pcm = ByteBuffer.allocate(count * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < count; i++) {
                        for (int c = 0; c < channels; c++) {
                            pcm.putShort(mp3Pcm[c][i]);
                        }
                    }
                    return pcm.array();
                }
                n = mp3In.read(chunk);
                if (n < 0) {
                    return null;
                }
                progress(n);
            }
            return null;
        }
        while (!decoded && !cancelled) {
            int i = inputDone ? -1 : decoder.dequeueInputBuffer(10000);
            if (i >= 0) {
                int n = extractor.readSampleData(decoder.getInputBuffer(i), 0);
                inputDone = n < 0;
                decoder.queueInputBuffer(i, 0, Math.max(n, 0), extractor.getSampleTime(),
                        inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                progress(Math.max(n, 0));
                extractor.advance();
            }
            int o = decoder.dequeueOutputBuffer(info, 10000);
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The decoder's own rate and channels (HE-AAC doubles the rate).
                rate = decoder.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channels = decoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (o >= 0) {
                byte[] pcm = new byte[info.size];
                ByteBuffer output = decoder.getOutputBuffer(o);
                output.position(info.offset);
                output.get(pcm);
                decoder.releaseOutputBuffer(o, false);
                decoded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (pcm.length > 0) {
                    return pcm;
                }
            }
        }
        return null;
    }

    // Feeds pcm to the AAC encoder and writes what it gives; null ends the stream.
    private void encode(byte[] pcm, OutputStream out) throws IOException {
        if (encoder == null) {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        }
        int off = 0;
        do {
            int i = encoder.dequeueInputBuffer(10000);
            if (i >= 0) {
                ByteBuffer input = encoder.getInputBuffer(i);
                input.clear();
                int n = pcm == null ? 0 : Math.min(pcm.length - off, input.remaining());
                input.put(pcm == null ? new byte[0] : pcm, off, n);
                encoder.queueInputBuffer(i, 0, n, frames * 1000000L / rate,
                        pcm == null ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                off += n;
                frames += n / 2 / channels;
                if (pcm == null) {
                    break;
                }
            }
            drain(out, false);
        } while ((pcm == null || off < pcm.length) && !cancelled);
        if (pcm == null) {
            drain(out, true);
        }
    }

    // Writes the frames that are ready, each behind its 7-byte ADTS header; with end, up to the last.
    private void drain(OutputStream out, boolean end) throws IOException {
        for (int tries = 0; tries < 100; ) {
            int o = encoder.dequeueOutputBuffer(info, 10000);
            if (o >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    int r = 0;
                    while (r < 12 && ADTS_RATES[r] != rate) {
                        r++;
                    }
                    int len = info.size + 7;
                    byte[] frame = new byte[len];
                    ByteBuffer output = encoder.getOutputBuffer(o);
                    output.position(info.offset);
                    output.get(frame, 7, info.size);
                    System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | r << 2 | channels >> 2),
                            (byte) ((channels & 3) << 6 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC}, 0, frame, 0, 7);
                    out.write(frame);
                }
                encoder.releaseOutputBuffer(o, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (o == MediaCodec.INFO_TRY_AGAIN_LATER && (!end || ++tries == 100)) {
                return;
            }
        }
    }

    private void release() {
        try {
            if (wav != null) {
                wav.close();
            }
            if (mp3In != null) {
                mp3In.close();
            }
        } catch (IOException ignored) {
        }
        if (mp3 != null) {
            mpg.hip_decode_exit(mp3);
        }
        if (extractor != null) {
            extractor.release();
        }
        if (decoder != null) {
            decoder.release();
        }
        if (encoder != null) {
            encoder.release();
        }
    }

    // How long a frame plays: AAC 1024 samples, MP3 1152 (MPEG-1) or 576, AMR 20 ms.
    private long frameMicros(int kind, byte[] h) {
        if (kind == AMR) {
            return 20000;
        }
        if (kind == ADTS) {
            return 1024 * 1000000L / Math.max(ADTS_RATES[(h[2] >> 2) & 15], 1);
        }
        int version = (h[1] >> 3) & 3;
        int rate = new int[]{44100, 48000, 32000}[(h[2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        return (version == 3 ? 1152 : 576) * 1000000L / rate;
    }
}
