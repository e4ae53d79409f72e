// Stand-in for Minecraft's StringTag: only the members this project calls.
package net.minecraft.nbt;

public class StringTag {
}
