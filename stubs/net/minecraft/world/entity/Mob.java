// Stand-in for Minecraft's Mob: only the members this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean spawnCancelled;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    // Forge: a finalize-spawn listener may refuse the spawn.
    public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }
    public boolean isSpawnCancelled() { return spawnCancelled; }

    /** convertTo: a new mob of the type in this one's place; this one is discarded. */
    public <T extends Mob> T m_21406_(EntityType<T> type, boolean keepEquipment) {
        if (m_213877_()) return null;
        T next = type.m_20615_(m_9236_());
        if (next == null) return null;
        next.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_());
        if (m_8077_()) next.m_6593_(m_7770_());
        if (keepEquipment) for (net.minecraft.world.InteractionHand h : net.minecraft.world.InteractionHand.values())
            next.m_21008_(h, m_21120_(h));
        m_9236_().m_7967_(next);
        m_146870_();
        return next;
    }
}
