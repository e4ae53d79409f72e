// Stand-in for Minecraft's LevelResource: only the members this project calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource("."); // ROOT

    private final String id;

    public LevelResource(String id) { this.id = id; }

    /** getId: the path under the world folder */
    public String m_78187_() { return id; }
    @Override public String toString() { return "/" + id; }
}
