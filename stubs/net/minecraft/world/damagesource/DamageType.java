// Stand-in for Minecraft's DamageType: only the members the damage stand-ins use.
package net.minecraft.world.damagesource;

/** A kind of damage, by its message id. */
public record DamageType(String msgId) {
}
