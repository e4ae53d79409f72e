// Stand-in for Minecraft's LivingEntity: only the members this project calls.
package net.minecraft.world.entity;

public class LivingEntity {
}
