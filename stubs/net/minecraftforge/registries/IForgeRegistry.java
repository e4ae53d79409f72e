// Stand-in for Forge's IForgeRegistry: only the members this project calls.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    /** The registry's own id, e.g. minecraft:block. */
    ResourceLocation getRegistryName();

    /** The entry with this id, or null. */
    V getValue(ResourceLocation key);

    /** The id of this entry, or null when it is not registered. */
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    Collection<V> getValues();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    /** Adds an entry (DeferredRegister does this when registration fires). */
    void register(ResourceLocation key, V value);
}
