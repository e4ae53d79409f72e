// Stand-in for Minecraft's Arrow: only the members this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, double x, double y, double z) { super(EntityType.f_20548_, x, y, z, level); }
}
