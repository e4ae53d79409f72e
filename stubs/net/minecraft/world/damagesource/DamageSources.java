// Stand-in for Minecraft's DamageSources: only the members this project calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Makes the damage sources of a level (Level.damageSources(), Entity.damageSources()). */
public class DamageSources {
    /**
     * Takes no registry access, unlike the game's constructor.
     */
    public DamageSources() {
    }

    private static DamageSource source(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        // Tags are fixed here by damage type, while the game reads each type's tags from loaded
        // tag data.
        Set<TagKey<DamageType>> tags = type == DamageTypes.IN_FIRE || type == DamageTypes.ON_FIRE ? Set.of(DamageTypeTags.f_268745_)
                : type == DamageTypes.EXPLOSION || type == DamageTypes.PLAYER_EXPLOSION ? Set.of(DamageTypeTags.f_268415_)
                : Set.of();
        return new DamageSource(type, tags, direct, causing);
    }

    /** inFire */
    public DamageSource m_269387_() {
        return source(DamageTypes.IN_FIRE, null, null);
    }

    /** onFire */
    public DamageSource m_269233_() {
        return source(DamageTypes.ON_FIRE, null, null);
    }

    /** cactus */
    public DamageSource m_269325_() {
        return source(DamageTypes.f_268585_, null, null);
    }

    /** fallingBlock */
    public DamageSource m_269230_(@Nullable Entity block) {
        return source(DamageTypes.f_268526_, block, block);
    }

    /** explosion(source, indirect): a player behind it makes it a player explosion */
    public DamageSource m_269036_(@Nullable Entity source, @Nullable Entity indirect) {
        return source(indirect instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, source, indirect);
    }

    /** generic */
    public DamageSource m_269264_() {
        return source(DamageTypes.GENERIC, null, null);
    }
}
