// Stand-in for Compact Machines' CompactDimension: only the members this project calls.
package dev.compactmods.machines.api.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The dimension the rooms are built in. */
public final class CompactDimension {
    public static final ResourceKey<Level> LEVEL_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("compactmachines", "compact_world"));

    private CompactDimension() {}

    /** The rooms level, or null when the server has none. */
    public static ServerLevel forServer(MinecraftServer server) {
        return server.m_129880_(LEVEL_KEY);
    }
}
