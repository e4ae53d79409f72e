// Stand-in for Minecraft's Direction: only the members this project calls.
package net.minecraft.core;

public class Direction {
}
