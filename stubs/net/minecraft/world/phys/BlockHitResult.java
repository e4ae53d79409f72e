// Stand-in for Minecraft's BlockHitResult: only the members this project calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Unlike the game's class, this stub does not extend HitResult and has no miss type.
 */
public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos pos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this.location = location; this.direction = direction; this.pos = pos; this.inside = inside;
    }

    public Vec3 m_82450_() { return location; }      // getLocation
    public Direction m_82434_() { return direction; } // getDirection
    public BlockPos m_82425_() { return pos; }        // getBlockPos
    public boolean m_82436_() { return inside; }      // isInside
}
