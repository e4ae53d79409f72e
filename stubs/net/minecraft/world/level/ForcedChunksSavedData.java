// Stand-in for Minecraft's ForcedChunksSavedData: only the members this project calls.
package net.minecraft.world.level;

public class ForcedChunksSavedData {
}
