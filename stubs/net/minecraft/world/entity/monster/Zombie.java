// Stand-in for Minecraft's Zombie: only the members this project calls.
package net.minecraft.world.entity.monster;

public class Zombie {
}
