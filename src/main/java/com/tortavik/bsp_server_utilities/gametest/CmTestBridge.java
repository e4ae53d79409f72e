/*
 * Wraps the Compact Machines API calls the tests make: creating a room, finding its centre,
 * binding a machine block entity or an item to a room, adding and checking the chunkload upgrade,
 * and forcing a room's chunks for tunnels. Room creation and lookup rethrow any failure as an
 * AssertionError.
 */
package com.tortavik.bsp_server_utilities.gametest;

import dev.compactmods.machines.api.dimension.CompactDimension;
import dev.compactmods.machines.api.room.RoomSize;
import dev.compactmods.machines.api.room.upgrade.RoomUpgrade;
import dev.compactmods.machines.machine.CompactMachineBlockEntity;
import dev.compactmods.machines.machine.CompactMachineItem;
import dev.compactmods.machines.room.Rooms;
import dev.compactmods.machines.room.data.CompactRoomData;
import dev.compactmods.machines.tunnel.TunnelHelper;
import dev.compactmods.machines.upgrade.MachineRoomUpgrades;
import dev.compactmods.machines.upgrade.RoomUpgradeManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The Compact Machines calls the tests make, touching CM's classes in
 * one place.
 */
final class CmTestBridge {

    private CmTestBridge() {}

    /**
     * Makes a NORMAL room owned by the given UUID and returns the room's chunk position.
     */
    static ChunkPos newRoom(MinecraftServer server, UUID owner) {
        try {
            return Rooms.createNew(server, RoomSize.NORMAL, owner);
        } catch (Throwable t) {
            // Reported as a failed assertion.
            throw new AssertionError("could not make a room: " + t, t);
        }
    }

    /**
     * Bind a machine entity to its room.
     *
     * Never wrapped: whatever goes wrong here should be what it is.
     */
    static void bind(BlockEntity machine, ChunkPos room) {
        ((CompactMachineBlockEntity) (Object) machine).setConnectedRoom(room);
    }

    /**
     * Reads the room data for the server's compact dimension and returns the centre of the given
     * room.
     */
    static BlockPos centre(MinecraftServer server, ChunkPos room) {
        try {
            return CompactRoomData.get(CompactDimension.forServer(server))
                    .getData(room).getCenter();
        } catch (Throwable t) {
            throw new AssertionError("no such room: " + t, t);
        }
    }

    /**
     * Records the upgrade in the room upgrade manager, then calls the upgrade's own onAdded hook
     * for the room.
     */
    static void addChunkloadUpgrade(ServerLevel rooms, ChunkPos room) {
        RoomUpgradeManager.get(rooms).addUpgrade((RoomUpgrade) MachineRoomUpgrades.CHUNKLOAD.get(), room);
        ((RoomUpgrade) MachineRoomUpgrades.CHUNKLOAD.get()).onAdded(rooms, room);
    }

    static boolean hasChunkloadUpgrade(ServerLevel rooms, ChunkPos room) {
        return RoomUpgradeManager.get(rooms).hasUpgrade(room, (RoomUpgrade) MachineRoomUpgrades.CHUNKLOAD.get());
    }

    /**
     * Turns the room's tunnel chunk mode on through TunnelHelper.
     */
    static void forceForTunnels(ServerLevel rooms, ChunkPos room) {
        TunnelHelper.setChunkMode(rooms, room, true);
    }

    static void bindItem(ItemStack stack, ChunkPos room) {
        CompactMachineItem.setRoom(stack, room);
    }
}
