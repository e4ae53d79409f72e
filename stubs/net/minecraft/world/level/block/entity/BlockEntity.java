// Stand-in for Minecraft's BlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
