// Stand-in for Minecraft's IntArrayTag: only the members this project calls.
package net.minecraft.nbt;

public class IntArrayTag {
}
