// Stand-in for Compact Machines' DimensionMachineGraph: only the members this project calls.
package dev.compactmods.machines.machine.graph;

import dev.compactmods.machines.machine.CompactMachineBlockEntity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** One level's links from placed machines to rooms. */
public class DimensionMachineGraph extends SavedData {
    private final ServerLevel level;
    private final Map<ChunkPos, Set<BlockPos>> machines = new HashMap<>();

    private DimensionMachineGraph(ServerLevel level) {
        this.level = level;
    }

    public static DimensionMachineGraph forDimension(ServerLevel level) {
        return level.m_8895_().m_164861_(tag -> new DimensionMachineGraph(level),
                () -> new DimensionMachineGraph(level), "compactmachines_connections");
    }

    /** The room's node, present once a machine of this level was linked to it. */
    public Optional<ChunkPos> getRoomNode(ChunkPos room) {
        return machines.containsKey(room) ? Optional.of(room) : Optional.empty();
    }

    /** The machines of this level still standing and linked to the room. */
    public List<BlockPos> getMachinesFor(ChunkPos room) {
        return machines.getOrDefault(room, Set.of()).stream()
                .filter(pos -> level.m_7702_(pos) instanceof CompactMachineBlockEntity m
                        && m.getConnectedRoom().equals(Optional.of(room)))
                .toList();
    }

    public void removeRoom(ChunkPos room) {
        machines.remove(room);
    }

    public void connect(BlockPos machine, ChunkPos room) {
        disconnect(machine);
        machines.computeIfAbsent(room, r -> new LinkedHashSet<>()).add(machine);
        m_77762_();
    }

    public void disconnect(BlockPos machine) {
        machines.values().forEach(set -> set.remove(machine));
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }
}
