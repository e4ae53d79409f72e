// Stand-in for Forge's GameTestHolder: only the members this project calls.
package net.minecraftforge.gametest;

public @interface GameTestHolder {
}
