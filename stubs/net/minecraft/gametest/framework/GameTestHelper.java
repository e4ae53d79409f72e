// Stand-in for Minecraft's GameTestHelper: only the members this project calls.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
