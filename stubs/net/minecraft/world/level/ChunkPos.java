// Stand-in for Minecraft's ChunkPos: only the members this project calls.
package net.minecraft.world.level;

public class ChunkPos {
}
