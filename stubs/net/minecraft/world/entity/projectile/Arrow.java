// Stand-in for Minecraft's Arrow: only the members this project calls.
package net.minecraft.world.entity.projectile;

public class Arrow {
}
