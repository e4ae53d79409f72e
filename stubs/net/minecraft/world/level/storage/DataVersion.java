// Stand-in for Minecraft's DataVersion: only the members this project calls.
package net.minecraft.world.level.storage;

/** A save-format version number and the series it belongs to. */
public class DataVersion {
    private final int version;
    private final String series;

    public DataVersion(int version, String series) {
        this.version = version;
        this.series = series;
    }

    public int m_193006_() {
        return version;
    }

    public String m_193007_() {
        return series;
    }
}
