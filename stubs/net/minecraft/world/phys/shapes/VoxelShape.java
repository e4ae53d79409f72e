// Stand-in for Minecraft's VoxelShape: only the members this project calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A shape kept as one box (in block units 0..1), or no box when empty. */
public class VoxelShape {
    private final AABB box;

    public VoxelShape(AABB box) { this.box = box; }

    /** isEmpty */
    public boolean m_83281_() { return box == null; }
    public AABB bounds() { return box; }
}
