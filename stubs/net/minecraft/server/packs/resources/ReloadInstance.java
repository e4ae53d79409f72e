// Stand-in for Minecraft's ReloadInstance: only the members this project calls.
package net.minecraft.server.packs.resources;

public class ReloadInstance {
}
