/*
 * Holds one piece of recognized text with its start and end in milliseconds and whether it is
 * final. It has two forms. The text form "start,end:text" is written by serialize and read back by
 * parse. The Parcelable form writes isFinal, text, start and end in that order, and the Parcel
 * constructor reads them back in the same order.
 */
package app.recognizer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SpeechSegment implements Parcelable {
    public boolean isFinal;
    public String text;
    /**
     * Milliseconds on the recording timeline, as filled in by ResultObserver and
     * OnlineSpeechEngine.pause.
     */
    public int start, end;

    public SpeechSegment() {

    }

    /**
     * Must read the fields in the same order as writeToParcel: a byte for isFinal, then text,
     * start and end.
     */
    public SpeechSegment(Parcel in) {
        isFinal = in.readByte() != 0;
        text = in.readString();
        start = in.readInt();
        end = in.readInt();
    }

    /**
     * Returns null for empty input, no colon, a colon as the last character, anything but two
     * comma-separated integers before the first colon, or a parse failure. Only the first colon
     * splits, so the text may contain colons: "1200,3400:a:b" gives start 1200, end 3400, text
     * "a:b" and isFinal true.
     */
    public static SpeechSegment parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        int i = data.indexOf(":");
        if (i == -1 || i == data.length() - 1) return null;
        String[] ss = data.substring(0, i).split(",");
        if (ss.length != 2) return null;
        try {
            int start = Integer.parseInt(ss[0]);
            int end = Integer.parseInt(ss[1]);
            String text = data.substring(i + 1);
            SpeechSegment segment = new SpeechSegment();
            segment.isFinal = true;
            segment.text = text;
            segment.start = start;
            segment.end = end;
            return segment;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Inverse of parse, except that an empty text gives "start,end:", which parse rejects because
     * the colon is last.
     */
    public String serialize() {
        return start + "," + end + ":" + text;
    }

    public static final Creator<SpeechSegment> CREATOR = new Creator<SpeechSegment>() {
        @Override
        public SpeechSegment createFromParcel(Parcel in) {
            return new SpeechSegment(in);
        }

        @Override
        public SpeechSegment[] newArray(int size) {
            return new SpeechSegment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes into the parcel as one byte, 1 or 0.
        dest.writeByte((byte) (isFinal ? 1 : 0));
        dest.writeString(text);
        dest.writeInt(start);
        dest.writeInt(end);
    }
}
