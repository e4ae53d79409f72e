// Stand-in for Minecraft's Registry/DefaultedRegistry (a small generic registry of the stand-in): only the members this project and the other stand-ins call.
package net.minecraft.core.registries;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Entries by id, in registration order. A defaulted registry (items, blocks, entity types)
 * answers an unknown id with its default entry, as the real one does.
 */
public class StandInRegistry<T> implements Iterable<T> {
    private final ResourceKey<StandInRegistry<T>> key;
    @Nullable private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public StandInRegistry(ResourceKey<StandInRegistry<T>> key, @Nullable ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** The key of this registry, e.g. minecraft:item. */
    public ResourceKey<StandInRegistry<T>> key() { return key; }

    /** Adds an entry; an id or a value may be registered once only. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.m_135782_() + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** get(ResourceLocation): the entry, the default entry for an unknown id in a defaulted registry, else null. */
    @Nullable
    public T m_7745_(@Nullable ResourceLocation id) {
        beforeRead();
        synchronized (this) {
            T v = id == null ? null : byId.get(id);
            return v != null || defaultId == null ? v : byId.get(defaultId);
        }
    }

    /** getKey(T): the id, the default id for an unknown value in a defaulted registry, else null. */
    @Nullable
    public ResourceLocation m_7981_(T value) {
        beforeRead();
        synchronized (this) {
            ResourceLocation id = byValue.get(value);
            return id != null ? id : defaultId;
        }
    }

    /** getOptional(ResourceLocation): never the default entry. */
    public Optional<T> m_6612_(@Nullable ResourceLocation id) {
        beforeRead();
        synchronized (this) {
            return Optional.ofNullable(id == null ? null : byId.get(id));
        }
    }

    /** getResourceKey(T) */
    public Optional<ResourceKey<T>> m_7854_(T value) {
        beforeRead();
        synchronized (this) {
            ResourceLocation id = byValue.get(value);
            return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
        }
    }

    /** containsKey(ResourceLocation) */
    public boolean m_7804_(ResourceLocation id) {
        beforeRead();
        synchronized (this) {
            return byId.containsKey(id);
        }
    }

    /** keySet() */
    public Set<ResourceLocation> m_6566_() {
        beforeRead();
        synchronized (this) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
        }
    }

    /** entrySet(), in registration order. */
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        beforeRead();
        synchronized (this) {
            Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
            byId.forEach((id, v) -> out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(key, id), v)));
            return Collections.unmodifiableSet(out);
        }
    }

    /** stream() */
    public Stream<T> m_123024_() { return values().stream(); }

    public int size() {
        beforeRead();
        synchronized (this) {
            return byId.size();
        }
    }

    @Override
    public Iterator<T> iterator() { return values().iterator(); }

    private List<T> values() {
        beforeRead();
        synchronized (this) {
            return List.copyOf(byId.values());
        }
    }

    /** Runs before every read; BuiltInRegistries loads the vanilla entries here. */
    protected void beforeRead() {
    }

    @Override
    public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
