// Stand-in for Minecraft's SpawnerBlockEntity: only the members this project calls.
package net.minecraft.world.level.block.entity;

public class SpawnerBlockEntity {
}
