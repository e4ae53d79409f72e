// Stand-in for Minecraft's SoundSource: only the members this project calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER
}
