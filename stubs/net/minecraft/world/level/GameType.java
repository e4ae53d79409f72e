// Stand-in for Minecraft's GameType: only the members this project calls.
package net.minecraft.world.level;

public class GameType {
}
