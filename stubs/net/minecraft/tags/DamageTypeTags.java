// Stand-in for Minecraft's DamageTypeTags: only the members this project calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", "is_fire"));
    /** IS_EXPLOSION */
    public static final TagKey<DamageType> f_268415_ = TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", "is_explosion"));

    private DamageTypeTags() {
    }
}
