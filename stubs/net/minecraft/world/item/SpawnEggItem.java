// Stand-in for Minecraft's SpawnEggItem: only the members this project calls.
package net.minecraft.world.item;

public class SpawnEggItem {
}
