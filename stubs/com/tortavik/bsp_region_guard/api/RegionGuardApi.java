// Stand-in for BSP-Region Guard's RegionGuardApi: only the members this project calls.
package com.tortavik.bsp_region_guard.api;

public final class RegionGuardApi {
    private static final RegionGuardApi INSTANCE = new RegionGuardApi();

    private final ClaimService claims = new ClaimService();

    private RegionGuardApi() {}

    public static RegionGuardApi get() {
        return INSTANCE;
    }

    public ClaimService claims() {
        return claims;
    }
}
