// Stand-in for Minecraft's ExperienceOrb: only the members this project calls.
package net.minecraft.world.entity;

import com.tortavik.bsp_server_utilities.mixin.ExperienceOrbAccess;
import net.minecraft.world.level.Level;

/** An XP orb with its value and age; gone after 6000 ticks. Implements the mod's accessor as Mixin would. */
public class ExperienceOrb extends Entity implements ExperienceOrbAccess {
    private int age;
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    @Override public void bspSu$setAge(int age) { this.age = age; }

    @Override public void m_8119_() {
        super.m_8119_();
        if (++age >= 6000) m_146870_();
    }
}
