// Stand-in for BSP-Core's BspCoins: only the members this project calls.
package com.tortavik.bsp_core.api;

import java.util.List;

/** The coin tiers, lowest first. */
public final class BspCoins {
    private static final List<String> TIERS = List.of("Bronze", "Silver", "Gold");

    private BspCoins() {}

    public static List<String> tiers() {
        return TIERS;
    }
}
