// Stand-in for BSP-Teleport's BspTeleportApi: only the members this project calls.
package com.tortavik.bsp_teleport.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** This server's name, its warps and the network's spawns; moves players within this server. */
public final class BspTeleportApi {
    public static final int API_VERSION = 2;

    public record Warp(String name, Destination position, boolean restricted, boolean portal) {}

    private static final BspTeleportApi INSTANCE = new BspTeleportApi();

    private volatile String name = "main";
    private final Map<String, Warp> warps = new ConcurrentHashMap<>();
    private final Map<String, Destination> spawns = new ConcurrentHashMap<>();

    private BspTeleportApi() {}

    public static BspTeleportApi get() {
        return INSTANCE;
    }

    public String serverName() {
        return name;
    }

    public List<Warp> warps() {
        return new ArrayList<>(warps.values());
    }

    public Optional<Destination> spawn(String server) {
        return Optional.ofNullable(spawns.get(server.toLowerCase(java.util.Locale.ROOT)));
    }

    /**
     * Moves the player to a place on this server (an empty server name or this one's) and tells
     * them the message. False for a world this server does not have, or another server: this
     * stand-in has no network to send players across.
     */
    public boolean teleport(ServerPlayer player, Destination to) {
        if (!to.server().isEmpty() && !to.server().equalsIgnoreCase(name)) return false;
        ResourceLocation world = ResourceLocation.m_135820_(to.world());
        ServerLevel level = world == null ? null
                : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, world));
        if (level == null) return false;
        player.m_8999_(level, to.x(), to.y(), to.z(), player.m_146908_(), player.m_146909_());
        if (!to.message().isEmpty()) player.m_213846_(Component.m_237113_(to.message()));
        return true;
    }

    // ---- BSP-Teleport's own commands: name the server, set warps and spawns ----

    public void setServerName(String name) {
        this.name = name;
    }

    public void setWarp(Warp warp) {
        warps.put(warp.name(), warp);
    }

    public void setSpawn(String server, Destination spawn) {
        spawns.put(server.toLowerCase(java.util.Locale.ROOT), spawn);
    }
}
