// Stand-in for Minecraft's ChestBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity {
}
