// Stand-in for Forge's ForgeRegistries: only the members this project calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.StandInRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Forge's view of the game registries: each one reads and writes the matching BuiltInRegistries registry. */
public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = wrap(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = wrap(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = wrap(BuiltInRegistries.f_257049_);
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = wrap(BuiltInRegistries.f_256876_);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = wrap(BuiltInRegistries.f_256974_);

    private ForgeRegistries() {
    }

    /** The order registration fires in: blocks, items, then the rest. */
    public static List<IForgeRegistry<?>> inRegistrationOrder() {
        // Only these five registries exist in this stub, and registration fires in this list's
        // order; Forge offers many more registries.
        return List.of(BLOCKS, ITEMS, BLOCK_ENTITY_TYPES, ENCHANTMENTS, MOB_EFFECTS);
    }

    private static <V> IForgeRegistry<V> wrap(StandInRegistry<V> registry) {
        return new IForgeRegistry<>() {
            @Override
            public ResourceLocation getRegistryName() {
                return registry.key().m_135782_();
            }

            @Override
            public V getValue(ResourceLocation key) {
                return registry.m_7745_(key);
            }

            @Override
            public ResourceLocation getKey(V value) {
                return registry.m_7981_(value);
            }

            @Override
            public boolean containsKey(ResourceLocation key) {
                return registry.m_7804_(key);
            }

            @Override
            public Collection<V> getValues() {
                List<V> out = new ArrayList<>();
                registry.forEach(out::add);
                return out;
            }

            @Override
            public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
                return registry.m_6579_();
            }

            @Override
            public void register(ResourceLocation key, V value) {
                // This wrapper passes the entry straight to the backing registry and adds no check
                // of its own, whereas Forge refuses to add entries outside registration.
                registry.register(key, value);
            }

            @Override
            public Iterator<V> iterator() {
                return registry.iterator();
            }

            @Override
            public String toString() {
                return "ForgeRegistry[" + getRegistryName() + "]";
            }
        };
    }
}
