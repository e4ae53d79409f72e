// Stand-in for Minecraft's MobEffectInstance: only the members this project calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
