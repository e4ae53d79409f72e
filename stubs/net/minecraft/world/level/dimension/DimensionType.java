// Stand-in for Minecraft's DimensionType: only the members this project calls.
package net.minecraft.world.level.dimension;

/**
 * @param f_63856_ hasCeiling
 * @param f_63865_ logicalHeight
 * @param minY     the lowest block y
 * @param height   the number of block layers
 */
public record DimensionType(boolean f_63856_, int f_63865_, int minY, int height) {
}
