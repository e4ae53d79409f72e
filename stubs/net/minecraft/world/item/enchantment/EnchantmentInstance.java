// Stand-in for Minecraft's EnchantmentInstance: only the members this project calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
}
