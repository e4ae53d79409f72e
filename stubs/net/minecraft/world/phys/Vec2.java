// Stand-in for Minecraft's Vec2: only the members this project calls.
package net.minecraft.world.phys;

public class Vec2 {
}
