// Stand-in for Minecraft's Enchantment: only the members this project calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantment {
    private final int maxLevel;

    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** getDescriptionId: "enchantment.namespace.path" */
    public String m_44704_() {
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7854_(this).map(ResourceKey::m_135782_).orElse(null);
        // An unregistered enchantment gives "enchantment.unregistered" here; the game gives
        // "enchantment.unregistered_sadface".
        return id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }
}
