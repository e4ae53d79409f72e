// Stand-in for Minecraft's Enchantments: only the enchantments this project names, each registered as "minecraft:<name>".
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    /** MENDING */
    public static final Enchantment f_44962_ = register("mending", new Enchantment(1));
    /** SHARPNESS */
    public static final Enchantment f_44977_ = register("sharpness", new Enchantment(5));
    /** BLOCK_EFFICIENCY */
    public static final Enchantment f_44984_ = register("efficiency", new Enchantment(5));

    private Enchantments() {
    }

    private static Enchantment register(String name, Enchantment e) {
        return BuiltInRegistries.f_256876_.register(new ResourceLocation("minecraft", name), e);
    }
}
