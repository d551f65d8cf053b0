/*
 * A marker at a position with an optional label, made Parcelable so markers can be passed through
 * Android parcels.
 */
package app.audio.file;

import android.os.Parcel;
import android.os.Parcelable;

public class Marker implements Parcelable {
    public long position;
    public String label;

    public Marker(long position, String label) {
        this.position = position;
        this.label = label;
    }

    /**
     * Reads the long position, then the label, the same order writeToParcel writes them; changing
     * one order without the other corrupts unparcelled markers.
     */
    public Marker(Parcel parcel) {
        this.position = parcel.readLong();
        this.label = parcel.readString();
    }

    public String getLabel() {
        // A null label is returned as an empty string, while the field itself stays null.
        return label == null ? "" : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.position);
        parcel.writeString(this.label);
    }

    public static final Creator<Marker> CREATOR = new Creator<Marker>() {
        @Override
        public Marker createFromParcel(Parcel parcel) {
            return new Marker(parcel);
        }

        @Override
        public Marker[] newArray(int size) {
            return new Marker[size];
        }
    };
}
