// Stand-in for BSP-Core's BspTeams: only the members this project calls.
package com.tortavik.bsp_core.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Crews, by member. */
public final class BspTeams {
    /** A crew; colour may be unset (or a formatting without a colour value). */
    public record Team(UUID id, String name, @Nullable ChatFormatting colour) {}

    private static final Map<UUID, Team> MEMBERS = new ConcurrentHashMap<>();

    private BspTeams() {}

    public static Optional<Team> teamOf(MinecraftServer server, UUID player) {
        return Optional.ofNullable(MEMBERS.get(player));
    }

    /** Puts the player in a crew, or out of any with null. */
    public static void setTeam(UUID player, @Nullable Team team) {
        if (team == null) MEMBERS.remove(player);
        else MEMBERS.put(player, team);
    }
}
