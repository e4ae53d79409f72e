// Stand-in for Minecraft's PushReaction: only the members this project calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, BLOCK
}
