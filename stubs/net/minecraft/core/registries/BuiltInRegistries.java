// Stand-in for Minecraft's BuiltInRegistries: only the members this project (and Forge's ForgeRegistries stand-in) calls.
package net.minecraft.core.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The registries. Vanilla entries are added by Blocks, Items, Enchantments, MobEffects ... as
 * those classes load; the first read of any registry loads them all (bootstrap()), so a lookup by
 * id finds every vanilla entry. Mods add theirs with register(id, value).
 */
public final class BuiltInRegistries {
    /** ITEM (defaulted: minecraft:air) */
    public static final StandInRegistry<Item> f_257033_ = new Registry<>(Registries.ITEM, "air");
    /** BLOCK (defaulted: minecraft:air) */
    public static final StandInRegistry<Block> f_256975_ = new Registry<>(Registries.BLOCK, "air");
    /** ENTITY_TYPE */
    public static final StandInRegistry<EntityType<?>> f_256780_ = new Registry<>(Registries.ENTITY_TYPE, null);
    /** BLOCK_ENTITY_TYPE */
    public static final StandInRegistry<BlockEntityType<?>> f_257049_ = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
    /** ENCHANTMENT */
    public static final StandInRegistry<Enchantment> f_256876_ = new Registry<>(Registries.ENCHANTMENT, null);
    /** MOB_EFFECT */
    public static final StandInRegistry<MobEffect> f_256974_ = new Registry<>(Registries.MOB_EFFECT, null);
    public static final StandInRegistry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>(Registries.CREATIVE_MODE_TAB, null);

    private static boolean bootstrapped;

    private BuiltInRegistries() {
    }

    /** Loads every vanilla entry once (Blocks, Items, Enchantments, MobEffects, tabs, entity and block-entity types). */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        touch(Blocks.f_50016_, Items.f_41852_, Enchantments.f_44977_, MobEffects.f_19596_, CreativeModeTabs.f_256791_);
        // Every EntityType constant, under the id its toString gives ("minecraft:cow" ...).
        for (Field f : EntityType.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && EntityType.class.isAssignableFrom(f.getType())) {
                try {
                    EntityType<?> type = (EntityType<?>) f.get(null);
                    if (type != null && f_256780_.m_7854_(type).isEmpty()) f_256780_.register(new ResourceLocation(type.toString()), type);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        blockEntity("chest", BlockEntityType.CHEST);
        blockEntity("mob_spawner", BlockEntityType.MOB_SPAWNER);
    }

    private static void touch(Object... loaded) {
        // Reading the constants is enough: each class registers its entries as it loads.
    }

    private static void blockEntity(String name, BlockEntityType<?> type) {
        if (f_257049_.m_7854_(type).isEmpty()) f_257049_.register(new ResourceLocation("minecraft", name), type);
    }

    /** A registry whose reads first load the vanilla entries. */
    private static final class Registry<T> extends StandInRegistry<T> {
        Registry(ResourceKey<StandInRegistry<T>> key, String defaultName) {
            super(key, defaultName == null ? null : new ResourceLocation("minecraft", defaultName));
        }

        @Override
        protected void beforeRead() {
            bootstrap();
        }
    }
}
