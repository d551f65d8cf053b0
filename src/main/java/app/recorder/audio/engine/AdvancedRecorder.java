/*
 * Records through AudioRecord on its own reader thread and encodes the PCM itself, keeping the
 * output open across pauses. Calls must come in order: prepare opens the microphone, effects,
 * encoder, output and recognizer; then any number of capture and halt pairs follow; close flushes
 * the encoder and finalizes the file. Each 40 ms read goes to the recognizer untouched, then
 * through the optional voice effect into encode, which takes the LAME, MediaCodec or plain PCM
 * path. frames is written by the reader thread and read by getPosition from other threads.
 */
package app.recorder.audio.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import app.common.task.TaskHandler;
import app.recognizer.LoadListener;
import app.recognizer.RecognizerManager;
import app.recognizer.SpeechSegment;
import app.recognizer.online.OnlineSpeechEngine;
import app.recognizer.online.SpeechEngine;
import app.soundchange.SoundEffectProcessor;
import app.speech.recognizer.QueuedRecognizer;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads PCM from AudioRecord and writes the file itself: WAV, MP3 (jump3r, the pure-Java LAME),
 * or AAC, M4A and AMR through MediaCodec. The recognizer hears the voice as it is, the file gets it
 * through the voice effect. A pause only stops the microphone, so a recording is one file.
 */
public class AdvancedRecorder extends AudioRecorder implements LoadListener {
    // Encoder codes beyond MediaRecorder's.
    public static final int MP3 = 100;
    public static final int WAV = 101;

    public AudioRecord audioRecord;
    public NoiseSuppressor suppressor;
    public AutomaticGainControl gainControl;
    public SpeechEngine recognizer;
    public SoundEffectProcessor effect;
    public Thread reader;
    public volatile boolean capturing;
    public File file;
    // Frames and encoded bytes written so far.
    public volatile long frames;
    /**
     * size counts only bytes that pass through write or the muxer, never the WAV or AMR header
     * written straight to out. For WAV it is therefore exactly the data length that close puts
     * into the header.
     */
    public long size;
    public OutputStream out;
    public Lame lame;
    public LameGlobalFlags lameFlags;
    public byte[] mp3Buffer;
    public MediaCodec codec;
    public MediaMuxer muxer;
    /**
     * The muxer's track index stays -1 until the encoder reports its output format. close stops
     * the muxer only once this is set.
     */
    public int track;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    @Override
    public boolean prepare(File file) {
        this.file = file;
        frames = size = 0;
        audioRecord = null;
        out = null;
        lame = null;
        codec = null;
        muxer = null;
        track = -1;
        recognizer = null;
        int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // 40 ms a read
        int chunk = sampleRate / 25 * channels * 2;
        // AudioRecord takes whole frames only.
        int frame = channels * 2;
        // Rounds the platform minimum up to whole frames: with stereo's 4-byte frames, a minimum
        // of 3530 becomes 3532. At 44100 Hz stereo, chunk is 1764 frames * 4 = 7056 bytes, so the
        // buffer is max(3532, 14112) = 14112, which is two reads' worth.
        int minimum = (AudioRecord.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT) + frame - 1) / frame * frame;
        try {
            audioRecord = new AudioRecord(source, sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, chunk * 2));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return false;
            }
            int session = audioRecord.getAudioSessionId();
            // Both effects attach to this session. Each is skipped when its setting is off, the
            // device lacks it, or create returns null.
            if (noiseSuppressor && NoiseSuppressor.isAvailable()
                    && (suppressor = NoiseSuppressor.create(session)) != null) {
                suppressor.setEnabled(true);
            }
            if (automaticGain && AutomaticGainControl.isAvailable()
                    && (gainControl = AutomaticGainControl.create(session)) != null) {
                gainControl.setEnabled(true);
            }
            openOutput(chunk);
            effect = new SoundEffectProcessor(sampleRate, channels);
        } catch (IOException | RuntimeException e) {
            if (audioRecord != null) {
                close();
            }
            return false;
        }
        // The recognizer starts only after the output has opened, so a failed prepare leaves none
        // running. recognizerId 1 picks the online engine, and any other value picks the queued
        // local one.
        if (sttPath != null) {
            recognizer = RecognizerManager.getInstance().recognizerId == 1
                    ? new OnlineSpeechEngine() : new QueuedRecognizer();
            recognizer.setConfig(sttPath, sttLanguage, sampleRate, channels);
            recognizer.setListener(this);
            recognizer.start();
        }
        return true;
    }

    public void openOutput(int chunk) throws IOException {
        if (encoder == MP3) {
            lame = new Lame();
            GainAnalysis ga = new GainAnalysis();
            BitStream bs = new BitStream();
            Presets presets = new Presets();
            QuantizePVT qupvt = new QuantizePVT();
            Quantize qu = new Quantize();
            VBRTag vbr = new VBRTag();
            Version version = new Version();
            ID3Tag id3 = new ID3Tag();
            Reservoir rv = new Reservoir();
            Takehiro tak = new Takehiro();
            MPGLib mpg = new MPGLib();
            // jump3r's modules are plain objects wired to one another by hand, and this wiring is
            // done before lame_init and lame_init_params use them.
            lame.setModules(ga, bs, presets, qupvt, qu, vbr, version, id3, mpg);
            bs.setModules(ga, mpg, version, vbr);
            id3.setModules(bs, version);
            presets.setModules(lame);
            qu.setModules(bs, rv, qupvt, tak);
            qupvt.setModules(tak, rv, lame.enc.psy);
            rv.setModules(bs);
            tak.setModules(qupvt);
            vbr.setModules(lame, bs, version);
            lameFlags = lame.lame_init();
            lameFlags.num_channels = channels;
            lameFlags.in_samplerate = sampleRate;
            lameFlags.brate = bitRate / 1000;
            lameFlags.mode = channels == 2 ? MPEGMode.JOINT_STEREO : MPEGMode.MONO;
            // No VBR tag and no ID3 tag are written, so the file holds only MPEG frames from its
            // first byte.
            lameFlags.bWriteVbrTag = false;
            lameFlags.write_id3tag_automatic = false;
            if (lame.lame_init_params(lameFlags) < 0) {
                throw new IOException("mp3 settings refused");
            }
            // The size is derived from the 40 ms chunk: 44100 Hz mono gives a chunk of 3528, so
            // 3528 * 5 / 8 + 7200 = 9405 bytes for each encode call's output.
            mp3Buffer = new byte[chunk * 5 / 8 + 7200];
        } else if (encoder != WAV) {
            String mime = encoder == MediaRecorder.AudioEncoder.AMR_WB
                    ? MediaFormat.MIMETYPE_AUDIO_AMR_WB : MediaFormat.MIMETYPE_AUDIO_AAC;
            MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, chunk);
            codec = MediaCodec.createEncoderByType(mime);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // For .m4a the muxer owns the file and out stays null. Other formats stream to out,
            // with their framing added here and in drain.
            if (".m4a".equals(ext)) {
                muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                return;
            }
        }
        out = new BufferedOutputStream(new FileOutputStream(file));
        if (encoder == WAV) {
            out.write(wavHeader(0));
        } else if (encoder == MediaRecorder.AudioEncoder.AMR_WB) {
            out.write("#!AMR-WB\n".getBytes());
        }
    }

    // The sizes stay 0 until close(); recovery repairs a file left like that.
    public byte[] wavHeader(long dataSize) {
        // Builds the 44-byte PCM WAV header. The RIFF size is data + 36, the byte rate is rate *
        // channels * 2 and the block align is channels * 2, so 16000 Hz mono gives 32000 and 2.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (dataSize + 36)).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt((int) dataSize);
        return b.array();
    }

    @Override
    public boolean capture() {
        try {
            // startRecording can throw when the record is not usable. capture then returns false
            // and no reader starts.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            return false;
        }
        if (recognizer != null) {
            recognizer.resume();
        }
        capturing = true;
        reader = new Thread(this::read);
        reader.start();
        return true;
    }

    public void read() {
        // Holds 40 ms of interleaved samples: 44100 Hz stereo gives 1764 * 2 = 3528 shorts. n
        // counts shorts, not frames.
        short[] buffer = new short[sampleRate / 25 * channels];
        while (capturing) {
            int n = audioRecord.read(buffer, 0, buffer.length);
            if (n == 0) {
                continue;
            }
            try {
                // A negative n is an AudioRecord error code, and it goes to the catch like any
                // encoding error.
                if (n < 0) {
                    throw new IOException("read error " + n);
                }
                int peak = 0;
                for (int i = 0; i < n; i++) {
                    peak = Math.max(peak, Math.abs(buffer[i]));
                }
                // The recognizer gets the raw samples before changeVoice overwrites buffer in
                // place, so these two calls must stay in this order.
                if (recognizer != null) {
                    recognizer.writeAudio(buffer, n);
                }
                encode(buffer, effect.enabled ? changeVoice(buffer, n) : n);
                // frames advances by the captured frames, not by the effect's output, so
                // getPosition tracks microphone time. It is added after encode, which uses the old
                // value for its timestamps.
                frames += n / channels;
                postLevel(peak, getPosition(), size);
            } catch (IOException | RuntimeException e) {
                // Once halt has cleared capturing, errors are dropped. Otherwise fail runs on the
                // main thread and the reader ends.
                if (capturing) {
                    TaskHandler.getHandler().post(() -> fail(-1, e.getMessage()));
                }
                return;
            }
        }
    }

    // The voice effect, in place; while it fills up it gives back fewer samples.
    public int changeVoice(short[] buffer, int n) {
        // The effect works on little-endian bytes, so the shorts are copied in and its output is
        // copied back over the start of buffer.
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(buffer, 0, n);
        ByteBuffer changed = effect.process(pcm, n * 2).order(ByteOrder.LITTLE_ENDIAN);
        int count = changed.remaining() / 2;
        changed.asShortBuffer().get(buffer, 0, count);
        return count;
    }

    public void encode(short[] buffer, int n) throws IOException {
        if (lame != null) {
            // LAME's int input takes full-scale 32-bit samples, hence the 16-bit shift: 1000
            // becomes 65,536,000. Left takes channel 0 and right takes the last channel, so in
            // mono both get the same sample.
            int count = n / channels;
            int[] left = new int[count];
            int[] right = new int[count];
            for (int i = 0; i < count; i++) {
                left[i] = buffer[i * channels] << 16;
                right[i] = buffer[i * channels + channels - 1] << 16;
            }
            write(mp3Buffer, lame.lame_encode_buffer_int(lameFlags, left, right, count, mp3Buffer, 0, mp3Buffer.length));
            return;
        }
        byte[] pcm = new byte[n * 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buffer, 0, n);
        if (codec == null) {
            write(pcm, pcm.length);
            return;
        }
        // Feeds the PCM in pieces as large as each input buffer allows. A timestamp is frames
        // before this read plus the offset in frames. With frames 44100 at 44100 Hz stereo and off
        // 7056, that is (44100 + 1764) * 1000000 / 44100 = 1,040,000 µs.
        for (int off = 0; off < pcm.length; ) {
            int i = codec.dequeueInputBuffer(10000);
            if (i >= 0) {
                ByteBuffer input = codec.getInputBuffer(i);
                input.clear();
                int len = Math.min(pcm.length - off, input.remaining());
                input.put(pcm, off, len);
                codec.queueInputBuffer(i, 0, len, (frames + off / 2 / channels) * 1000000L / sampleRate, 0);
                off += len;
            }
            // Draining after every attempt frees output buffers, so input keeps becoming available
            // even when the dequeue above timed out.
            drain(false);
        }
    }

    // Writes the encoded frames that are ready; at the end waits for the last one.
    public void drain(boolean end) throws IOException {
        // With end false, the first empty poll returns at once. With end true, each poll waits up
        // to 10 ms, and the loop gives up after 100 empty polls unless END_OF_STREAM comes first.
        // Other status codes loop again without counting.
        for (int tries = 0; tries < 100; ) {
            int i = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            // The muxer can only start once the encoder has given its output format, and this is
            // where the track gets its index.
            if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && muxer != null) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (i >= 0) {
                ByteBuffer output = codec.getOutputBuffer(i);
                // Codec config buffers are skipped: the muxer takes that data from the output
                // format, and an ADTS stream carries its settings in each header.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    if (muxer == null) {
                        byte[] frame = new byte[info.size];
                        output.position(info.offset);
                        output.get(frame);
                        if (encoder != MediaRecorder.AudioEncoder.AMR_WB) {
                            write(adtsHeader(frame.length), 7);
                        }
                        write(frame, frame.length);
                    } else if (track >= 0) {
                        muxer.writeSampleData(track, output, info);
                        size += info.size;
                    }
                }
                codec.releaseOutputBuffer(i, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (i == MediaCodec.INFO_TRY_AGAIN_LATER && (!end || ++tries == 100)) {
                return;
            }
        }
    }

    // The 7-byte ADTS header that makes raw AAC frames a playable .aac stream.
    public byte[] adtsHeader(int length) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int rate = 0;
        // Finds the index of the sample rate in the ADTS table, so 44100 Hz gives 4. A rate that
        // is not listed ends on the last index.
        while (rate < rates.length - 1 && rates[rate] != sampleRate) {
            rate++;
        }
        int len = length + 7;
        // The frame length counts these 7 bytes too, so a 371-byte frame gives 378, split across
        // bytes 3 to 5. A channel count above 3 puts its top bit into byte 2.
        return new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | rate << 2 | channels >> 2),
                (byte) ((channels & 3) << 6 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC};
    }

    public void write(byte[] data, int len) throws IOException {
        out.write(data, 0, len);
        size += len;
    }

    @Override
    public void halt() {
        // capturing is cleared first so the reader leaves its loop and ignores any error from a
        // read cut short. join then waits for the reader's last encode, so the flush sees every
        // byte.
        capturing = false;
        audioRecord.stop();
        try {
            reader.join();
            if (out != null) {
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        // The output and encoder stay open, so a later capture continues the same file.
        if (recognizer != null) {
            recognizer.pause();
        }
    }

    @Override
    public void close() {
        try {
            if (codec != null) {
                // An empty input buffer flagged END_OF_STREAM and stamped at the end time lets
                // drain(true) collect the encoder's last frames.
                int i = codec.dequeueInputBuffer(10000);
                if (i >= 0) {
                    codec.queueInputBuffer(i, 0, 0, frames * 1000000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drain(true);
            }
            if (lame != null) {
                write(mp3Buffer, lame.lame_encode_flush(lameFlags, mp3Buffer, 0, mp3Buffer.length));
            }
            if (out != null) {
                // out is closed before the header rewrite so that its buffered bytes reach the
                // file first.
                out.close();
            }
            if (encoder == WAV) {
                // The real sizes are written over the placeholder at offset 0, and size does not
                // include the header itself.
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.write(wavHeader(size));
                }
            }
            // A muxer that never started is only released, not stopped.
            if (track >= 0) {
                muxer.stop();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        if (codec != null) {
            codec.release();
        }
        if (muxer != null) {
            muxer.release();
        }
        if (lame != null) {
            lame.lame_close(lameFlags);
        }
        if (recognizer != null) {
            recognizer.stop();
        }
        if (suppressor != null) {
            suppressor.release();
            suppressor = null;
        }
        if (gainControl != null) {
            gainControl.release();
            gainControl = null;
        }
        audioRecord.release();
    }

    @Override
    public long getPosition() {
        // Converts frames to milliseconds: 88,200 frames at 44100 Hz is 2000 ms.
        return frames * 1000 / sampleRate;
    }

    // Recognized text reaches the recording's listener while it is set.
    @Override
    public void onResult(SpeechSegment segment) {
        if (loadListener != null) {
            loadListener.onResult(segment);
        }
    }

    @Override
    public void onStop() {
        if (loadListener != null) {
            loadListener.onStop();
        }
    }
}
