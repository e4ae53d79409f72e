// Stand-in for Minecraft's TagKey: only the members this project calls.
package net.minecraft.tags;

import net.minecraft.core.registries.StandInRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The name of a tag in one registry. */
public record TagKey<T>(ResourceKey<? extends StandInRegistry<T>> registry, ResourceLocation location) {
    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends StandInRegistry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
