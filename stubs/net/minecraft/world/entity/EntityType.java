// Stand-in for Minecraft's EntityType: only the members this project calls.
package net.minecraft.world.entity;

public class EntityType {
}
