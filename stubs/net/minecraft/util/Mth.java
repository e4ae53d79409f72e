// Stand-in for Minecraft's Mth: only the members this project calls.
package net.minecraft.util;

public class Mth {
}
