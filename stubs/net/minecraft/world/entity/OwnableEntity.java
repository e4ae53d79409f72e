// Stand-in for Minecraft's OwnableEntity: only the members this project calls.
package net.minecraft.world.entity;

public class OwnableEntity {
}
