// Stand-in for Minecraft's Registries: only the members this project calls.
package net.minecraft.core.registries;

public class Registries {
}
