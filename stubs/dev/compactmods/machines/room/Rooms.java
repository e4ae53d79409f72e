// Stand-in for Compact Machines' Rooms: only the members this project calls.
package dev.compactmods.machines.room;

import dev.compactmods.machines.CompactMachinesMod;
import dev.compactmods.machines.api.dimension.CompactDimension;
import dev.compactmods.machines.api.room.RoomSize;
import dev.compactmods.machines.room.data.CompactRoomData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class Rooms {
    private Rooms() {}

    /** Registers a room for owner on the next free chunk and walls it in; returns its chunk. */
    public static ChunkPos createNew(MinecraftServer server, RoomSize size, UUID owner) {
        ServerLevel level = CompactDimension.forServer(server);
        if (level == null) throw new IllegalStateException("the server has no compact_world level");
        CompactRoomData data = CompactRoomData.get(level);
        ChunkPos chunk = new ChunkPos(0, 0);
        for (int i = 1; data.isRegistered(chunk); i++) chunk = new ChunkPos(i % 64, i / 64);
        data.createNew().owner(owner).size(size).chunk(chunk).register();

        // A shell of solid wall one block around the inside.
        AABB in = data.getData(chunk).getRoomBounds();
        BlockState wall = CompactMachinesMod.SOLID_WALL.get().m_49966_();
        int x0 = (int) in.f_82288_ - 1, y0 = (int) in.f_82289_ - 1, z0 = (int) in.f_82290_ - 1;
        int x1 = (int) in.f_82291_, y1 = (int) in.f_82292_, z1 = (int) in.f_82293_;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1)
                        level.m_46597_(new BlockPos(x, y, z), wall);
        return chunk;
    }
}
