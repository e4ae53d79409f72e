// Stand-in for BSP-Region Guard's ClaimService: only the members this project calls.
package com.tortavik.bsp_region_guard.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** The land claims, in the order they were made. */
public final class ClaimService {
    /** A claim; owner is null for a server (admin) claim. */
    public record Claim(String name, ResourceKey<Level> level, Cuboid area, @Nullable UUID owner) {}

    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    ClaimService() {}

    /** The claims of that level that overlap the area. */
    public List<Claim> claimsNear(ServerLevel level, Cuboid area) {
        return claims.stream().filter(c -> c.level().equals(level.m_46472_()) && c.area().intersects(area)).toList();
    }

    // ---- Region Guard's own commands ----

    public void claim(Claim claim) {
        claims.add(claim);
    }

    public void unclaim(String name) {
        claims.removeIf(c -> c.name().equals(name));
    }
}
