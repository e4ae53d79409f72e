// Stand-in for Compact Machines' TunnelConnectionGraph: only the members this project calls.
package dev.compactmods.machines.tunnel.graph;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** One room's tunnels, by the machine each leads to. */
public class TunnelConnectionGraph extends SavedData {
    private final Set<BlockPos> machines = new HashSet<>();

    public static TunnelConnectionGraph forRoom(ServerLevel rooms, ChunkPos room) {
        return rooms.m_8895_().m_164861_(tag -> new TunnelConnectionGraph(), TunnelConnectionGraph::new,
                "compactmachines_tunnels_" + room.f_45578_ + "_" + room.f_45579_);
    }

    /** Drops the tunnels leading to that machine. */
    public void unregister(BlockPos machine) {
        if (machines.remove(machine)) m_77762_();
    }

    public void clear() {
        machines.clear();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }
}
