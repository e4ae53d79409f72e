// Stand-in for Minecraft's DamageSource: only the members this project calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** A hit: its damage type, the tags of that type and the entities behind it. */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Set<TagKey<DamageType>> tags;
    @Nullable private final Entity directEntity;
    @Nullable private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Set<TagKey<DamageType>> tags,
                        @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.tags = Set.copyOf(tags);
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** is(TagKey) */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    /** is(ResourceKey) */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.m_135782_().m_135815_() + ")";
    }
}
