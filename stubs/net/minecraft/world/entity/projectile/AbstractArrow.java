// Stand-in for Minecraft's AbstractArrow: only the members this project calls.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
}
