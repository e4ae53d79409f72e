// Stand-in for Minecraft's Registries: only the members this project calls (DIMENSION) and the registry keys the stand-in registries need.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Holds registry keys, each built by key() as minecraft:<name>; unlike Minecraft's Registries,
 * these keys are typed to StandInRegistry rather than Registry, and only nine are defined.
 */
public final class Registries {
    /** DIMENSION */
    public static final ResourceKey<StandInRegistry<Level>> f_256858_ = key("dimension");

    public static final ResourceKey<StandInRegistry<Item>> ITEM = key("item");
    public static final ResourceKey<StandInRegistry<Block>> BLOCK = key("block");
    public static final ResourceKey<StandInRegistry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<StandInRegistry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = key("block_entity_type");
    public static final ResourceKey<StandInRegistry<Enchantment>> ENCHANTMENT = key("enchantment");
    public static final ResourceKey<StandInRegistry<MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<StandInRegistry<DamageType>> DAMAGE_TYPE = key("damage_type");
    public static final ResourceKey<StandInRegistry<CreativeModeTab>> CREATIVE_MODE_TAB = key("creative_mode_tab");

    private Registries() {
    }

    private static <T> ResourceKey<StandInRegistry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
