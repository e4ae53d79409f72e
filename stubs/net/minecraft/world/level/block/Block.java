// Stand-in for Minecraft's Block: only the members this project calls.
package net.minecraft.world.level.block;

public class Block {
}
