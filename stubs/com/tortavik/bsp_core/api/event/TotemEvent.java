// Stand-in for BSP-Core's TotemEvent: only the members this project calls.
package com.tortavik.bsp_core.api.event;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/** A steal of a totem, posted on the Forge bus when it starts and when it ends. */
public abstract class TotemEvent extends Event {
    private final MinecraftServer server;
    private final GlobalPos where;
    @Nullable private final UUID owner;
    private final UUID thief;
    private final String thiefName;

    protected TotemEvent(MinecraftServer server, GlobalPos where, @Nullable UUID owner, UUID thief, String thiefName) {
        this.server = server;
        this.where = where;
        this.owner = owner;
        this.thief = thief;
        this.thiefName = thiefName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GlobalPos getWhere() {
        return where;
    }

    @Nullable
    public UUID getOwner() {
        return owner;
    }

    public UUID getThief() {
        return thief;
    }

    public String getThiefName() {
        return thiefName;
    }

    public static class StealStarted extends TotemEvent {
        private final int seconds;

        public StealStarted(MinecraftServer server, GlobalPos where, @Nullable UUID owner, UUID thief,
                            String thiefName, int seconds) {
            super(server, where, owner, thief, thiefName);
            this.seconds = seconds;
        }

        /** How long the steal takes. */
        public int getSeconds() {
            return seconds;
        }
    }

    public static class StealEnded extends TotemEvent {
        private final boolean success;
        @Nullable private final String reasonKey;

        public StealEnded(MinecraftServer server, GlobalPos where, @Nullable UUID owner, UUID thief,
                          String thiefName, boolean success, @Nullable String reasonKey) {
            super(server, where, owner, thief, thiefName);
            this.success = success;
            this.reasonKey = reasonKey;
        }

        public boolean isSuccess() {
            return success;
        }

        /** The translation key of why it failed; null or empty when none. */
        @Nullable
        public String getReasonKey() {
            return reasonKey;
        }
    }
}
