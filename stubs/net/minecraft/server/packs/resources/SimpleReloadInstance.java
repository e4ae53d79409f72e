// Stand-in for Minecraft's SimpleReloadInstance: only the members this project calls.
package net.minecraft.server.packs.resources;

public class SimpleReloadInstance {
}
