// Stand-in for Compact Machines' CompactMachineBlockEntity: only the members this project calls.
package dev.compactmods.machines.machine;

import dev.compactmods.machines.CompactMachinesMod;
import dev.compactmods.machines.machine.graph.DimensionMachineGraph;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A placed machine: knows the room it leads to, and is known to its level's machine graph. */
public class CompactMachineBlockEntity extends BlockEntity {
    private ChunkPos room;

    public CompactMachineBlockEntity(BlockPos pos, BlockState state) {
        super(CompactMachinesMod.MACHINE_ENTITY.get(), pos, state);
    }

    public Optional<ChunkPos> getConnectedRoom() {
        return Optional.ofNullable(room);
    }

    public void setConnectedRoom(ChunkPos room) {
        this.room = room;
        if (m_58904_() instanceof ServerLevel level) DimensionMachineGraph.forDimension(level).connect(m_58899_(), room);
        m_6596_();
    }

    public void disconnect() {
        unlink();
        room = null;
        m_6596_();
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        unlink();
    }

    private void unlink() {
        if (m_58904_() instanceof ServerLevel level) DimensionMachineGraph.forDimension(level).disconnect(m_58899_());
    }
}
