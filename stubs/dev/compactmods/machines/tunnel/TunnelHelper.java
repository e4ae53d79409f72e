// Stand-in for Compact Machines' TunnelHelper: only the members this project calls.
package dev.compactmods.machines.tunnel;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public final class TunnelHelper {
    private TunnelHelper() {}

    /** A room with tunnels is kept force-loaded; without, it is released. */
    public static void setChunkMode(ServerLevel rooms, ChunkPos room, boolean forced) {
        rooms.m_8602_(room.f_45578_, room.f_45579_, forced);
    }
}
