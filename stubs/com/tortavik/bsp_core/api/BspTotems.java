// Stand-in for BSP-Core's BspTotems: only the members this project calls.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.api.event.TotemEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Steals in progress, followed from the steal events. */
public final class BspTotems {
    /** One steal in progress; fractionLeft runs from 1 down to 0. */
    public record StealAnywhere(String serverId, boolean local, ResourceKey<Level> dimension, BlockPos pos,
                                @Nullable UUID owner, UUID thief, String thiefName, float fractionLeft) {}

    private record Steal(TotemEvent.StealStarted event, long startMs) {}

    private static final Map<GlobalPos, Steal> STEALS = new ConcurrentHashMap<>();

    private BspTotems() {}

    public static void started(TotemEvent.StealStarted e) {
        STEALS.put(e.getWhere(), new Steal(e, System.currentTimeMillis()));
    }

    public static void ended(TotemEvent.StealEnded e) {
        STEALS.remove(e.getWhere());
    }

    public static List<StealAnywhere> stealsAnywhere(MinecraftServer server) {
        long now = System.currentTimeMillis();
        return STEALS.values().stream().map(s -> {
            TotemEvent.StealStarted e = s.event();
            float left = 1f - (now - s.startMs()) / (1000f * Math.max(1, e.getSeconds()));
            return new StealAnywhere(BspBank.serverId(), true, e.getWhere().m_122640_(), e.getWhere().m_122646_(),
                    e.getOwner(), e.getThief(), e.getThiefName(), Math.max(0f, left));
        }).toList();
    }
}
