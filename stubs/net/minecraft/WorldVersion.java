// Stand-in for Minecraft's WorldVersion: only the members this project calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class WorldVersion {
    private final int protocolVersion;
    private final DataVersion dataVersion;

    public WorldVersion(int protocolVersion, DataVersion dataVersion) {
        this.protocolVersion = protocolVersion;
        this.dataVersion = dataVersion;
    }

    /** getProtocolVersion */
    public int m_132495_() {
        return protocolVersion;
    }

    /** getDataVersion */
    public DataVersion m_183476_() {
        return dataVersion;
    }
}
