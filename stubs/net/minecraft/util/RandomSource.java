// Stand-in for Minecraft's RandomSource: only the members this project calls.
package net.minecraft.util;

public class RandomSource {
}
