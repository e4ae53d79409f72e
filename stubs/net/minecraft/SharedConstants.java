// Stand-in for Minecraft's SharedConstants: only the members this project calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion(763, new DataVersion(3465, "main"));

    private SharedConstants() {
    }

    /** getCurrentVersion: the game version the stand-in plays (1.20.1). */
    public static WorldVersion m_183709_() {
        return CURRENT;
    }
}
