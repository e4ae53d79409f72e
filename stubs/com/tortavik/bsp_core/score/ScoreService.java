// Stand-in for BSP-Core's ScoreService: only the members this project calls.
package com.tortavik.bsp_core.score;

import com.tortavik.bsp_core.totem.ShatterTotemBlockEntity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Points come from owned totems: each is worth its tier's points. */
public final class ScoreService {
    private static final Set<ShatterTotemBlockEntity> TOTEMS = ConcurrentHashMap.newKeySet();

    private ScoreService() {}

    /** Points for a totem of a tier counted from 0: 1, 2, 4, 8 ... */
    public static int tierPoints(int tier) {
        return tier < 0 ? 0 : 1 << Math.min(tier, 20);
    }

    /** A totem that got an owner starts counting. */
    public static void count(ShatterTotemBlockEntity totem) {
        TOTEMS.add(totem);
    }

    /** The owned totems still standing in their level. */
    public static List<ShatterTotemBlockEntity> totems() {
        TOTEMS.removeIf(t -> t.m_58904_() == null || t.m_58904_().m_7702_(t.m_58899_()) != t);
        return TOTEMS.stream().filter(t -> t.getOwner().isPresent()).toList();
    }
}
