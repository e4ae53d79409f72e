// Stand-in for Minecraft's Player: only the members this project calls.
package net.minecraft.world.entity.player;

public class Player {
}
