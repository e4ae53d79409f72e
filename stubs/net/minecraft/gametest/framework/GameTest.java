// Stand-in for Minecraft's GameTest: only the members this project calls.
package net.minecraft.gametest.framework;

public @interface GameTest {
}
