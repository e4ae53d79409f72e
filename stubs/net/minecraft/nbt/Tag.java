// Stand-in for Minecraft's Tag: only the members this project calls.
package net.minecraft.nbt;

public class Tag {
}
