// Stand-in for Minecraft's RegistryAccess: only the members this project calls.
package net.minecraft.core;

/** The registries a level sees; the stand-in registries are global, so this only carries identity. */
public class RegistryAccess {
    public static final RegistryAccess EMPTY = new RegistryAccess();
}
