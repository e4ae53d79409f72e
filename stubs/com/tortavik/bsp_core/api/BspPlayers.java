// Stand-in for BSP-Core's BspPlayers: only the members this project calls.
package com.tortavik.bsp_core.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/** BSP-Core's own admins. */
public final class BspPlayers {
    private static final Set<UUID> ADMINS = ConcurrentHashMap.newKeySet();

    private BspPlayers() {}

    public static boolean isAdmin(Player player) {
        return ADMINS.contains(player.m_20148_());
    }

    public static void setAdmin(UUID player, boolean admin) {
        if (admin) ADMINS.add(player);
        else ADMINS.remove(player);
    }
}
