// Stand-in for Minecraft's AgeableMob: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int m_146764_() { return age; }          // getAge
    public void m_146762_(int age) { this.age = age; } // setAge
    public boolean m_6162_() { return age < 0; }    // isBaby

    /** getBreedOffspring */
    public abstract AgeableMob m_142606_(ServerLevel level, AgeableMob other);
}
