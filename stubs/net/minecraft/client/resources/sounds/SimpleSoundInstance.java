// Stand-in for Minecraft's SimpleSoundInstance: only the members this project calls.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
