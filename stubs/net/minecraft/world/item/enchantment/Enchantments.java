// Stand-in for Minecraft's Enchantments: only the members this project calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
