// Stand-in for Minecraft's GlobalPos: only the members this project calls.
package net.minecraft.core;

public class GlobalPos {
}
