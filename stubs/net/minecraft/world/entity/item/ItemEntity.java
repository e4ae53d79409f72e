// Stand-in for Minecraft's ItemEntity: only the members this project calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
