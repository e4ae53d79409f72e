// Stand-in for Minecraft's SoundType: only the members this project calls.
package net.minecraft.world.level.block;

public class SoundType {
}
