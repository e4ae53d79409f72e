// Stand-in for BSP-Region Guard's Cuboid: only the members this project calls.
package com.tortavik.bsp_region_guard.api;

/** A box of blocks, both corners included. */
public record Cuboid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    public boolean intersects(Cuboid o) {
        return minX <= o.maxX && o.minX <= maxX && minY <= o.maxY && o.minY <= maxY && minZ <= o.maxZ && o.minZ <= maxZ;
    }
}
