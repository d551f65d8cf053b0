/*
 * Describes a voice-change preset with its resource ids, pitch, tempo, speed and a selected flag;
 * the three rates default to 1.0, and toString renders every field as a JSON-style object.
 */
package app.soundchange;

public class SoundChangeItem {
    public int id;
    public String text;
    public int textResId;
    public int imageResId;
    public float tempo = 1.0F;
    public float pitch = 1.0F;
    public float speed = 1.0F;
    public boolean selected;

    public SoundChangeItem() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"id\":").append(id);
        // text is placed between quotes as is, so a null text appears as "null".
        sb.append(",\"text\":\"").append(text).append("\"");
        sb.append(",\"textResId\":").append(textResId);
        sb.append(",\"imageResId\":").append(imageResId);
        sb.append(",\"tempo\":").append(tempo);
        sb.append(",\"pitch\":").append(pitch);
        sb.append(",\"speed\":").append(speed);
        sb.append(",\"selected\":").append(selected);
        sb.append("}");

        return sb.toString();
    }
}
