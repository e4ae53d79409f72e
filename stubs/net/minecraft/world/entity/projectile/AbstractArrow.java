// Stand-in for Minecraft's AbstractArrow: only the members this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Entity {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level) {
        // Unlike Minecraft, this stub records no owner and starts the arrow 1.5 above the owner's
        // feet, not at eye height minus 0.1.
        this(type, owner.m_20185_(), owner.m_20186_() + 1.5, owner.m_20189_(), level);
    }
}
