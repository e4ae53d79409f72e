// Stand-in for Minecraft's LevelVersion: only the members this project calls.
package net.minecraft.world.level.storage;

/** The game version a world was last saved with. */
public class LevelVersion {
    private final DataVersion minecraftVersion;
    private final String minecraftVersionName;

    public LevelVersion(DataVersion minecraftVersion, String minecraftVersionName) {
        this.minecraftVersion = minecraftVersion;
        this.minecraftVersionName = minecraftVersionName;
    }

    public DataVersion m_193029_() {
        return minecraftVersion;
    }
}
