// Stand-in for Minecraft's SoundManager: only the members this project calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Inert: the stand-in client plays no sound. */
public class SoundManager {
    public void m_120367_(SoundInstance sound) {}
}
