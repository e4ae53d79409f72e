// Stand-in for Minecraft's ArmorStand: only the members this project calls.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
