// Stand-in for Minecraft's MobEffects: only the members this project calls.
package net.minecraft.world.effect;

public class MobEffects {
}
