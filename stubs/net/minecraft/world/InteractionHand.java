// Stand-in for Minecraft's InteractionHand: only the members this project calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
