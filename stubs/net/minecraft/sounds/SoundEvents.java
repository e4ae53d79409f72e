// Stand-in for Minecraft's SoundEvents: only the members this project calls.
package net.minecraft.sounds;

public class SoundEvents {
}
