// Stand-in for BSP-Core's BspScores: only the members this project calls.
package com.tortavik.bsp_core.api;

import com.tortavik.bsp_core.score.ScoreService;
import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;
import com.tortavik.bsp_core.totem.TotemOwner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** The points board, worked out from the owned totems. */
public final class BspScores {
    /** One player's standing; bestTier counts from 1. */
    public record Score(UUID player, String name, int rank, int points, int totems, int bestTier) {}

    private BspScores() {}

    public static List<Score> board(MinecraftServer server) {
        Map<UUID, int[]> sums = new LinkedHashMap<>(); // points, totems, best tier
        Map<UUID, String> names = new LinkedHashMap<>();
        for (ShatterTotemBlockEntity t : ScoreService.totems()) {
            TotemOwner owner = t.getOwner().orElseThrow();
            int[] s = sums.computeIfAbsent(owner.id(), k -> new int[3]);
            s[0] += ScoreService.tierPoints(t.getTier());
            s[1]++;
            s[2] = Math.max(s[2], t.getTier() + 1);
            names.put(owner.id(), owner.name());
        }
        List<UUID> order = new ArrayList<>(sums.keySet());
        order.sort(Comparator.comparingInt((UUID p) -> -sums.get(p)[0]));
        List<Score> out = new ArrayList<>();
        for (UUID p : order) {
            int[] s = sums.get(p);
            out.add(new Score(p, names.get(p), out.size() + 1, s[0], s[1], s[2]));
        }
        return out;
    }
}
