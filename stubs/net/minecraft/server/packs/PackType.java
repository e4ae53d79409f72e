// Stand-in for Minecraft's PackType: only the members this project calls.
package net.minecraft.server.packs;

public class PackType {
}
