// Stand-in for Minecraft's ThrownTrident: only the members this project calls.
package net.minecraft.world.entity.projectile;

public class ThrownTrident {
}
