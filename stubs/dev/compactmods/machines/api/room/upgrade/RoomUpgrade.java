// Stand-in for Compact Machines' RoomUpgrade: only the members this project calls.
package dev.compactmods.machines.api.room.upgrade;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Something a room can be given; told when it is added or removed. */
public interface RoomUpgrade {
    default void onAdded(ServerLevel level, ChunkPos room) {}

    default void onRemoved(ServerLevel level, ChunkPos room) {}
}
