// Stand-in for Minecraft's MobEffect: only the members this project calls.
package net.minecraft.world.effect;

public class MobEffect {
}
