// Stand-in for Minecraft's MobEffect: only the members this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** An effect kind; what it does to an entity is game mechanics the stand-in leaves out. */
public class MobEffect {
    private final int color;

    public MobEffect(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** "effect.namespace.path" from the registry id */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7854_(this).map(ResourceKey::m_135782_).orElse(null);
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getDisplayName */
    public Component m_19482_() {
        return Component.m_237115_(getDescriptionId());
    }
}
