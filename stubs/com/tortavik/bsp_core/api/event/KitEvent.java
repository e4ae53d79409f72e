// Stand-in for BSP-Core's KitEvent: only the members this project calls.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** A kit handed to a player, posted on the Forge bus. */
public class KitEvent extends Event {
    /** How the kit was handed out. */
    public enum How { TEST, ADMIN }

    private final MinecraftServer server;
    private final UUID player;
    private final String kitName;
    private final How how;

    public KitEvent(MinecraftServer server, UUID player, String kitName, How how) {
        this.server = server;
        this.player = player;
        this.kitName = kitName;
        this.how = how;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public UUID getPlayer() {
        return player;
    }

    public String getKitName() {
        return kitName;
    }

    public How getHow() {
        return how;
    }
}
