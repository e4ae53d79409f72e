// Stand-in for Minecraft's EnchantedBookItem: only the members this project calls.
package net.minecraft.world.item;

public class EnchantedBookItem {
}
