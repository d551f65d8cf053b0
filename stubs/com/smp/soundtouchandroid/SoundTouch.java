// Stands in for SoundTouch-Android (a JNI wrapper of the SoundTouch C++ library, not on Maven Central):
// shifts the pitch of 16-bit little-endian PCM by semitones and keeps the tempo, in plain Java.
package com.smp.soundtouchandroid;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SoundTouch {
    static final Map<Integer, WeakReference<SoundTouch>> tracks = new HashMap<>();

    // The track id the static calls take.
    public int track;
    final int channels;
    // Frequency factor: 2^(semitones / 12).
    final double ratio;
    // Window length, hop (half a window) and search range, in frames.
    final int frame, hop, seek;
    // Input kept from frame inBase; the stretched signal kept from frame midBase; output bytes.
    float[] in = new float[0], mid = new float[0];
    int inLen, midLen, outLen;
    long inBase, midBase;
    byte[] out = new byte[0];
    // Next window, input start of the last window, resampler position in the stretched signal.
    long k, prev = -1;
    double pos;

    public SoundTouch(int channels, int sampleRate, float pitchSemi) {
        this.channels = channels;
        ratio = Math.pow(2, pitchSemi / 12.0);
        frame = sampleRate / 25;
        hop = frame / 2;
        seek = sampleRate / 80;
        synchronized (tracks) {
            track = tracks.size();
            tracks.put(track, new WeakReference<>(this));
        }
    }

    static SoundTouch track(int track) {
        synchronized (tracks) {
            return tracks.get(track).get();
        }
    }

    public static void putBytes(int track, byte[] buf, int len) {
        track(track).put(buf, len);
    }

    // Copies at most len bytes (whole frames) of shifted output into buf; the count copied.
    public static int getBytes(int track, byte[] buf, int len) {
        SoundTouch t = track(track);
        int n = Math.min(len, t.outLen) / (2 * t.channels) * 2 * t.channels;
        System.arraycopy(t.out, 0, buf, 0, n);
        System.arraycopy(t.out, n, t.out, 0, t.outLen - n);
        t.outLen -= n;
        return n;
    }

    void put(byte[] buf, int len) {
        int n = len / 2;
        if (in.length < inLen + n) {
            in = Arrays.copyOf(in, (inLen + n) * 2);
        }
        for (int i = 0; i < n; i++) {
            in[inLen + i] = (short) (buf[2 * i] & 0xff | buf[2 * i + 1] << 8);
        }
        inLen += n;
        stretch();
        resample();
    }

    // WSOLA: window k goes to k * hop in the stretched signal, taken from near k * hop / ratio in the
    // input where it best continues the previous window, so the signal gets ratio times longer.
    void stretch() {
        while (true) {
            long nominal = Math.round(k * hop / ratio);
            if (nominal + seek + frame > inBase + inLen / channels) {
                break;
            }
            long best = nominal;
            if (prev >= 0) {
                long lo = Math.max(inBase, nominal - seek);
                float[] x = mono(lo, (int) (nominal + seek - lo) + hop);
                float[] y = mono(prev + hop, hop);
                double bestScore = -Double.MAX_VALUE;
                for (int p = 0; p + hop <= x.length; p++) {
                    double corr = 0, energy = 1e-9;
                    for (int i = 0; i < hop; i += 2) {
                        corr += x[p + i] * y[i];
                        energy += x[p + i] * x[p + i];
                    }
                    double score = corr / Math.sqrt(energy);
                    if (score > bestScore) {
                        bestScore = score;
                        best = lo + p;
                    }
                }
            }
            int need = (int) (k * hop + frame - midBase) * channels;
            if (mid.length < need) {
                mid = Arrays.copyOf(mid, need * 2);
            }
            midLen = need;
            for (int i = 0; i < frame; i++) {
                // Hann windows at half overlap add up to one.
                float w = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frame));
                for (int c = 0; c < channels; c++) {
                    mid[(int) (k * hop + i - midBase) * channels + c] += w * in[(int) (best + i - inBase) * channels + c];
                }
            }
            prev = best;
            k++;
        }
        long keep = Math.max(inBase, Math.min(prev + hop, Math.round(k * hop / ratio) - seek));
        int drop = (int) (keep - inBase) * channels;
        System.arraycopy(in, drop, in, 0, inLen - drop);
        inLen -= drop;
        inBase = keep;
    }

    // n frames from frame p, channels summed.
    float[] mono(long p, int n) {
        float[] m = new float[n];
        for (int i = 0; i < n * channels; i++) {
            m[i / channels] += in[(int) (p - inBase) * channels + i];
        }
        return m;
    }

    // Plays the stretched signal ratio times faster (linear interpolation): back to the input's
    // length, with every frequency times ratio. Only frames no later window adds to are read.
    void resample() {
        while ((long) pos + 1 < k * hop) {
            long i0 = (long) pos;
            float f = (float) (pos - i0);
            if (out.length < outLen + 2 * channels) {
                out = Arrays.copyOf(out, (outLen + 2 * channels) * 2);
            }
            for (int c = 0; c < channels; c++) {
                int j = (int) (i0 - midBase) * channels + c;
                int v = Math.round(mid[j] * (1 - f) + mid[j + channels] * f);
                v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                out[outLen++] = (byte) v;
                out[outLen++] = (byte) (v >> 8);
            }
            pos += ratio;
        }
        int drop = (int) ((long) pos - midBase) * channels;
        System.arraycopy(mid, drop, mid, 0, midLen - drop);
        Arrays.fill(mid, midLen - drop, midLen, 0);
        midLen -= drop;
        midBase = (long) pos;
    }
}
