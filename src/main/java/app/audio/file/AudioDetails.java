/*
 * Holds a recording's database id, file path, info and text paths, creation time, version and name
 * as public fields; the constructor stores its title argument in name.
 */
package app.audio.file;

public class AudioDetails {
    public int id;
    public String path;
    public String info;
    public String textPath;
    public long createTime;
    public int version;
    public String name;
    public AudioDetails(int id, String title, String path, int version, String info, String textPath, long createTime) {
        this.id = id;
        this.name = title;
        this.path = path;
        this.version = version;
        this.info = info;
        this.textPath = textPath;
        this.createTime = createTime;
    }

    public String getPath() {
        return path;
    }

}
