// Stand-in for Minecraft's Entity: only the members this project calls.
package net.minecraft.world.entity;

public class Entity {
}
