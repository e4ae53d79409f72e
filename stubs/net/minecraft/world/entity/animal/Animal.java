// Stand-in for Minecraft's Animal: only the members this project calls.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    /** spawnChildFromBreeding: the child is asked of Forge's baby event, then added beside this parent. */
    public void m_27563_(ServerLevel level, Animal partner) {
        AgeableMob child = m_142606_(level, partner);
        BabyEntitySpawnEvent event = new BabyEntitySpawnEvent(this, partner, child);
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        // Both parents rest either way.
        m_146762_(6000);
        partner.m_146762_(6000);
        if (cancelled || !(event.getChild() instanceof AgeableMob baby)) return;
        baby.m_146762_(-24000);
        baby.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0f, 0f);
        level.m_7967_(baby);
    }
}
