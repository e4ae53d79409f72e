// Stand-in for Minecraft's DamageTypes: only the members this project calls (and the keys DamageSources makes).
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /** CACTUS */
    public static final ResourceKey<DamageType> f_268585_ = key("cactus");
    /** FALLING_BLOCK */
    public static final ResourceKey<DamageType> f_268526_ = key("falling_block");
    /**
     * Package-private here, though the game's DamageTypes keys are all public.
     */
    static final ResourceKey<DamageType> IN_FIRE = key("in_fire");
    static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion");
    static final ResourceKey<DamageType> GENERIC = key("generic");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", name));
    }
}
