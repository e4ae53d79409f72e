// Stand-in for Compact Machines' PlayerUtil: only the members this project calls.
package dev.compactmods.machines.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerUtil {
    private PlayerUtil() {}

    /** Sends the player out to the overworld's spawn (the stand-in player keeps no respawn point). */
    public static void teleportPlayerToRespawnOrOverworld(MinecraftServer server, ServerPlayer player) {
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0f, 0f);
    }
}
