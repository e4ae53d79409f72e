// Stand-in for Compact Machines' RoomUpgradeManager: only the members this project calls.
package dev.compactmods.machines.upgrade;

import dev.compactmods.machines.api.room.upgrade.RoomUpgrade;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/** Which upgrades each room has. Recording one does not run its hooks. */
public class RoomUpgradeManager extends SavedData {
    private final Map<ChunkPos, Set<RoomUpgrade>> upgrades = new HashMap<>();

    public static RoomUpgradeManager get(ServerLevel rooms) {
        // Upgrades are neither read from the tag nor written to it, so they are lost on restart
        // here, unlike Compact Machines, which keeps them.
        return rooms.m_8895_().m_164861_(tag -> new RoomUpgradeManager(), RoomUpgradeManager::new,
                "compactmachines_upgrades");
    }

    public boolean addUpgrade(RoomUpgrade upgrade, ChunkPos room) {
        boolean added = upgrades.computeIfAbsent(room, r -> new LinkedHashSet<>()).add(upgrade);
        if (added) m_77762_();
        return added;
    }

    public void removeUpgrade(RoomUpgrade upgrade, ChunkPos room) {
        Set<RoomUpgrade> set = upgrades.get(room);
        if (set != null && set.remove(upgrade)) m_77762_();
    }

    public boolean hasUpgrade(ChunkPos room, RoomUpgrade upgrade) {
        return upgrades.getOrDefault(room, Set.of()).contains(upgrade);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }
}
