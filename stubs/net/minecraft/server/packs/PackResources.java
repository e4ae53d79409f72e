// Stand-in for Minecraft's PackResources: only the members this project calls.
package net.minecraft.server.packs;

public class PackResources {
}
