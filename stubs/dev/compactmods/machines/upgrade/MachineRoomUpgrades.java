// Stand-in for Compact Machines' MachineRoomUpgrades: only the members this project calls.
package dev.compactmods.machines.upgrade;

import dev.compactmods.machines.api.room.upgrade.RoomUpgrade;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** The room upgrades there are: the chunkloader. */
public final class MachineRoomUpgrades {
    /** Keeps the room's chunk force-loaded while it is on. */
    private static final RoomUpgrade CHUNKLOADER = new RoomUpgrade() {
        @Override
        public void onAdded(ServerLevel level, ChunkPos room) {
            level.m_8602_(room.f_45578_, room.f_45579_, true);
        }

        @Override
        public void onRemoved(ServerLevel level, ChunkPos room) {
            level.m_8602_(room.f_45578_, room.f_45579_, false);
        }
    };

    public static final Supplier<RoomUpgrade> CHUNKLOAD = () -> CHUNKLOADER;

    public static final Supplier<Upgrades> REGISTRY = () -> Upgrades.ALL;

    /** The upgrade registry. */
    public static final class Upgrades {
        static final Upgrades ALL = new Upgrades();

        public Collection<RoomUpgrade> getValues() {
            return List.of(CHUNKLOADER);
        }
    }

    private MachineRoomUpgrades() {}
}
