// Stand-in for Minecraft's SoundInstance: only the members this project calls.
package net.minecraft.client.resources.sounds;

/** A sound to play. */
public interface SoundInstance {
}
